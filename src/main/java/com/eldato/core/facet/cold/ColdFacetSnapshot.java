/*
 * Default behaviour for a snapshot: unit cost, a no-op apply to a world, the class name as debug
 * text, and never empty unless overridden.
 */
package com.eldato.core.facet.cold;

import org.bukkit.World;

@SuppressWarnings("unused")
public interface ColdFacetSnapshot {

  default int estimatedCost() {
    return 1;                                                                      // default unit cost
  }

  default void apply(final World world) {
    // default no-op apply hook
  }

  default String debugInfo() {
    return getClass().getSimpleName();
  }

  default boolean isEmpty() {
    return false;
  }

}
