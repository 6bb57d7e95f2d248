package com.eldato.core.facet;

/**
 * Names a facet; handles and queries are matched by equal keys.
 */
public record FacetKey(String name) {
}
