/*
 * Unchecked exception that signals failed authentication and carries only a message.
 */
package com.amazon.dmt.exception;

public class AuthenticationException extends RuntimeException {
    public AuthenticationException(String message) {
        super(message);
    }
}
