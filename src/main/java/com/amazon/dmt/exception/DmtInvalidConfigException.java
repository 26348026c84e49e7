/*
 * Checked exception for invalid configuration, optionally keeping the underlying cause.
 */
package com.amazon.dmt.exception;

public class DmtInvalidConfigException extends Exception {
    public DmtInvalidConfigException(String message) {
        super(message);
    }

    public DmtInvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
