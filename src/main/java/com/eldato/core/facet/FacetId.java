/*
 * Lists five facet categories as enum constants.
 */
package com.eldato.core.facet;

public enum FacetId {

  TERRAIN,

  STRUCTURE,

  DECORATION,

  BIOME,

  CUSTOM,
}
