/*
 * Dispatches each query to the handle registered under that query's key, held in a concurrent map
 * so that registering and routing may run on different threads.
 */
package com.eldato.core.facet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public final class FacetRouter {

  private final Map<FacetKey, FacetHandle<?, ?>> handles =
      new ConcurrentHashMap<>();

  public void register(final FacetHandle<?, ?> handle) {
    // Registering a handle under an equal key replaces the earlier one.
    handles.put(handle.key(), handle);
  }

  /**
   * The cast is unchecked, so a handle whose types don't match the caller's R fails with
   * ClassCastException at the call site.
   */
  @SuppressWarnings("unchecked")
  public <Q extends FacetQuery, R extends FacetResponse> R route(final Q query) {
    final FacetHandle<Q, R> handle =
        (FacetHandle<Q, R>) handles.get(query.key());
    if (handle == null) {
      throw new IllegalStateException(
          "No facet handle for " + query.key()
      );
    }
    return handle.query(query);
  }

}
