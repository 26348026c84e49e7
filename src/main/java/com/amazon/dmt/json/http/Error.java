/*
 * Bean wrapping one message string. Inside this package the simple name Error means this class,
 * because a same-package type takes precedence over the implicit java.lang import.
 */
package com.amazon.dmt.json.http;

/**
 * One error of a failure response. The name hides java.lang.Error, so callers import it explicitly.
 */
public class Error {
    private String message;

    public Error() {
    }

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Error{" +
                "message='" + message + '\'' +
                '}';
    }
}
