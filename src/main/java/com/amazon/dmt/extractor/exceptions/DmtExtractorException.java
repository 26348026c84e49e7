/*
 * Checked exception whose five constructors only forward their message, cause and suppression or
 * stack-trace flags to Exception, so it carries no state of its own.
 */
package com.amazon.dmt.extractor.exceptions;

public class DmtExtractorException extends Exception {
    public DmtExtractorException() {
    }

    public DmtExtractorException(String message) {
        super(message);
    }

    public DmtExtractorException(String message, Throwable cause) {
        super(message, cause);
    }

    public DmtExtractorException(Throwable cause) {
        super(cause);
    }

    public DmtExtractorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
