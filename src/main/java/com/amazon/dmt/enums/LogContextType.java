/*
 * Chooses whether log output is tied to a task or to base logging.
 */
package com.amazon.dmt.enums;

public enum LogContextType {
    TASK_LOGGING,
    BASE_LOGGING
}
