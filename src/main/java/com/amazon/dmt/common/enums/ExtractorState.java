/*
 * Lists the states an extractor can be in, from unknown through failed recovery.
 */
package com.amazon.dmt.common.enums;

public enum ExtractorState {
    UNKNOWN,
    ACTIVE,
    RUNNING,
    RECOVERING,
    WAITING_FOR_RECOVERY,
    FAILED_TO_RECOVER
}
