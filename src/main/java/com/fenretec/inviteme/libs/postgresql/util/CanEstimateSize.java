package com.fenretec.inviteme.libs.postgresql.util;

/**
 * Objects demanding certain amount of memory may implement this to show that.
 */
public interface CanEstimateSize {
  /**
   * Reports its own size estimate.
   * @return an estimate of its own size
   */
  long getSize();
}
