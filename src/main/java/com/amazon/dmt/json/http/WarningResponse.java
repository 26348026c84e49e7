/*
 * Mutable bean with the same result, message and link fields as the failure replies, but its array
 * of DetailError entries is named warnings.
 */
package com.amazon.dmt.json.http;

import java.util.Arrays;

/**
 * Reply to an action that completed with warnings (HTTP 200).
 */
public class WarningResponse {
    private String result;
    private String message;
    private String link;
    /**
     * Reusing DetailError lets each warning carry a field, an optional id and a message, just like
     * a detailed error.
     */
    private DetailError[] warnings;

    public WarningResponse() {
    }

    /**
     * Every argument is stored as given; a null or empty warnings array is accepted.
     */
    public WarningResponse(String result, String message, String link, DetailError[] warnings) {
        this.result = result;
        this.message = message;
        this.link = link;
        this.warnings = warnings;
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

    public DetailError[] getWarnings() {
        return warnings;
    }

    public void setWarnings(DetailError[] warnings) {
        this.warnings = warnings;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each entry through DetailError's toString.
        return "WarningResponse{" +
                "result='" + result + '\'' +
                ", message='" + message + '\'' +
                ", link='" + link + '\'' +
                ", warnings=" + Arrays.toString(warnings) +
                '}';
    }
}
