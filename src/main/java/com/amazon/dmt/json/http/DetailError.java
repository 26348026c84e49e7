/*
 * Mutable bean of field, id and message, with constructors for the cases with and without an id.
 */
package com.amazon.dmt.json.http;

/**
 * One error or warning with the area it concerns (field) and, optionally, the sub-task id or
 * endpoint type (id), as a ValidationResult gives them.
 */
public class DetailError {
    private String field;
    private String id;
    private String message;

    public DetailError() {
    }

    /**
     * Leaves id null, which toString shows as id='null'.
     */
    public DetailError(String field, String message) {
        this.field = field;
        this.message = message;
    }

    /**
     * All three values are stored as given; none is checked for null or empty.
     */
    public DetailError(String field, String id, String message) {
        this.field = field;
        this.id = id;
        this.message = message;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Values go between quotes without escaping, so a message containing a quote character
        // prints it as is.
        return "DetailError{" +
                "field='" + field + '\'' +
                ", id='" + id + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
