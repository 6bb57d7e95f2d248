/*
 * Answers queries of one query type for the facet named by its key.
 */
package com.eldato.core.facet;

@SuppressWarnings("unused")
public interface FacetHandle<Q extends FacetQuery, R extends FacetResponse> {

  FacetKey key();

  R query(Q query);

}
