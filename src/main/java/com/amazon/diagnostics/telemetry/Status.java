package com.amazon.diagnostics.telemetry;

/**
 * Statuses for handling of telemetry global actions.
 */
public enum Status {
    /**
     * Means that global handling of records or result is running right now.
     */
    HANDLING,

    /**
     * Means that global handling of records or result is finished.
     * Handling process may not finish if its status is different.
     */
    HANDLED,

    /**
     * Means that exception occurs during handling global handling of records or result.
     */
    EXCEPTION,
}
