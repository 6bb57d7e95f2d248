/*
 * Marker type for what handles return; it declares no methods.
 */
package com.eldato.core.facet;

@SuppressWarnings("unused")
public interface FacetResponse {
}
