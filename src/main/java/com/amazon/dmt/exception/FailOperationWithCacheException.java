/*
 * Checked exception for a failed operation involving a cache, optionally wrapping a cause.
 */
package com.amazon.dmt.exception;

public class FailOperationWithCacheException extends Exception {
    public FailOperationWithCacheException(String message) {super(message);}
    public FailOperationWithCacheException(String message, Throwable cause) {super(message, cause);}
}
