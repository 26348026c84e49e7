/*
 * Mutable bean shaped like the detailed failure reply, except that its errors carry only a
 * message, with no field or id.
 */
package com.amazon.dmt.json.http;

import java.util.Arrays;

/**
 * Failure reply (HTTP 400) with plain error messages.
 */
public class FailureSimpleResponse {
    private String result;
    private String message;
    private String link;
    /**
     * Error here resolves to the same-package message bean, not java.lang.Error.
     */
    private Error[] errors;

    public FailureSimpleResponse() {
    }

    /**
     * All four values are stored as given, including null.
     */
    public FailureSimpleResponse(String result, String message, String link, Error[] errors) {
        this.result = result;
        this.message = message;
        this.link = link;
        this.errors = errors;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Error[] getErrors() {
        return errors;
    }

    public void setErrors(Error[] errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        // Arrays.toString calls each Error's toString, giving entries like Error{message='...'}; a
        // null array prints as null.
        return "FailureSimpleResponse{" +
                "result='" + result + '\'' +
                ", message='" + message + '\'' +
                ", link='" + link + '\'' +
                ", errors=" + Arrays.toString(errors) +
                '}';
    }
}
