/*
 * Terrain answer from a handle: two flags plus cave and water measures.
 */
package com.eldato.core.facet.terrain;

import com.eldato.core.facet.FacetResponse;

@SuppressWarnings("unused")
public interface TerrainFacetView extends FacetResponse {

  boolean isUnderground();

  boolean isOpen();

  double caveDensity();

  double waterCoverage();
}
