/*
 * Each query exposes the key that the router uses to choose its handle.
 */
package com.eldato.core.facet;

@SuppressWarnings("unused")
public interface FacetQuery {

  FacetKey key();

}
