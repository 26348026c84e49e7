/*
 * Mutable bean of a result string, a message, a link and an array of DetailError entries. The
 * array is stored and returned without copying.
 */
package com.amazon.dmt.json.http;

import java.util.Arrays;

/**
 * Failure reply (HTTP 400) with errors naming the field and id they concern.
 */
public class FailureDetailResponse {
    /**
     * Free text; nothing here restricts it to particular values.
     */
    private String result;
    private String message;
    private String link;
    private DetailError[] errors;

    public FailureDetailResponse() {
    }

    /**
     * Any argument may be null, and nothing checks that errors is non-empty.
     */
    public FailureDetailResponse(String result, String message, String link, DetailError[] errors) {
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

    public DetailError[] getErrors() {
        return errors;
    }

    public void setErrors(DetailError[] errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        // Each DetailError contributes its own toString, so the output nests each entry's field,
        // id and message. A null array prints as null.
        return "FailureDetailResponse{" +
                "result='" + result + '\'' +
                ", message='" + message + '\'' +
                ", link='" + link + '\'' +
                ", errors=" + Arrays.toString(errors) +
                '}';
    }
}
