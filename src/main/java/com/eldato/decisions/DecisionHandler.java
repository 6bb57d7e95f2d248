/*
 * A named handler that can be attached to a BlockCache.
 */
package com.eldato.decisions;

import com.eldato.threading.BlockCache;

@SuppressWarnings("unused")
public interface DecisionHandler {
  String name();

  void attachThread(BlockCache cache);
}
