/*
 * Lists the seven states a processing item can be in.
 */
package com.amazon.dmt.extractor;

public enum ProcessingState {
  UNKNOWN, ENQUEUED, RUNNING, COMPLETED, STOPPED, FAILED, POSTPONED
}
