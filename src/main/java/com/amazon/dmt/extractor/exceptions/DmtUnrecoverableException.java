/*
 * Checked exception type whose constructors only forward to the matching Exception constructor. It
 * extends Exception directly, so catch clauses for DmtExtractorException or
 * DmtRecoverableException do not catch it.
 */
package com.amazon.dmt.extractor.exceptions;

/**
 * An exception that indicates unexpected behavior from which the DMT process cannot recover
 */
public class DmtUnrecoverableException extends Exception {

    public DmtUnrecoverableException() {
        super();
    }

    public DmtUnrecoverableException(String message) {
        super(message);
    }

    public DmtUnrecoverableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DmtUnrecoverableException(Throwable cause) {
        super(cause);
    }

    public DmtUnrecoverableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
