/*
 * Holds the one key that terrain queries route under; it cannot be instantiated.
 */
package com.eldato.core.facet.terrain;

import com.eldato.core.facet.FacetKey;

@SuppressWarnings("unused")
public final class TerrainFacet {
  public static final FacetKey KEY = new FacetKey("terrain");

  private TerrainFacet() {
  }
}
