/*
 * Checked exception type whose constructors only forward to the matching Exception constructor. It
 * extends Exception directly, not DmtExtractorException, so a catch for either of those types does
 * not catch the other.
 */
package com.amazon.dmt.extractor.exceptions;

/**
 * An exception that indicates unexpected behavior from which the DMT process can recover
 */
public class DmtRecoverableException extends Exception {

    public DmtRecoverableException() {
        super();
    }

    public DmtRecoverableException(String message) {
        super(message);
    }

    public DmtRecoverableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DmtRecoverableException(Throwable cause) {
        super(cause);
    }

    public DmtRecoverableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
