package com.eldato.core.facet.cold;

/**
 * Costs are relative, and both default to 1, so jobs weigh equally unless they override them.
 */
@SuppressWarnings("unused")
public interface ColdFacetJob<T extends ColdFacetSnapshot> {

  /**
   * Computes the job's snapshot; returns null by default.
   */
  default T compute() { return null; }

  /**
   * Relative cost of the asynchronous part of this job.
   */
  default int asyncCost() {
    return 1;
  }

  /**
   * Relative cost of the synchronous part of this job.
   */
  default int syncCost() {
    return 1;
  }

  /**
   * Diagnostic name; the simple class name by default.
   */
  default String name() {
    // Anonymous job classes yield an empty simple name.
    return getClass().getSimpleName();
  }

}
