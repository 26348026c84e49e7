/*
 * Serializable wrapper around one Endpoints value. Equality and hash depend only on that value, so
 * two instances that both hold null endpoints are equal.
 */
package com.amazon.dmt.json.extractor;

import com.amazon.dmt.extractor.Endpoints;

import java.io.Serializable;

/**
 * An serializable object representing the progress validations.
 */
public class Validations implements Serializable {
    /**
     * Changing this value makes Java serialization reject instances that were serialized with the
     * old value.
     */
    private static final long serialVersionUID = 118500820594087477L;
    private Endpoints endpoints;

    public Validations() {
    }

    /**
     * Constructor
     *
     * @param endpoints the endpoints to validate
     */
    public Validations(Endpoints endpoints) {
        this.endpoints = endpoints;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Endpoints endpoints) {
        this.endpoints = endpoints;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Validations)) {
            return false;
        }

        Validations that = (Validations) o;

        // Handles null on both sides and otherwise relies on Endpoints.equals.
        return getEndpoints() != null ? getEndpoints().equals(that.getEndpoints()) : that.getEndpoints() == null;
    }

    @Override
    public int hashCode() {
        // Returning 0 for null keeps hashCode consistent with equals, which treats two null
        // endpoints as equal.
        return getEndpoints() != null ? getEndpoints().hashCode() : 0;
    }
}
