/*
 * Asks the terrain facet about one chunk, always routing under TerrainFacet.KEY.
 */
package com.eldato.core.facet.terrain;

import com.eldato.core.facet.FacetKey;
import com.eldato.core.facet.FacetQuery;

@SuppressWarnings("unused")
public record TerrainFacetQuery(
    int chunkX,
    int chunkZ
) implements FacetQuery {

  @Override
  public FacetKey key() {
    return TerrainFacet.KEY;
  }
}
