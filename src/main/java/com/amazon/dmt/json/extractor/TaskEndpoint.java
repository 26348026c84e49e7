/*
 * Bean that pairs an id with an Endpoints value, with plain accessors for Jackson to fill. No
 * field is checked, so either may be null.
 */
package com.amazon.dmt.json.extractor;

import com.amazon.dmt.extractor.Endpoints;

public class TaskEndpoint {
    private String id;
    private Endpoints endpoints;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Endpoints endpoints) {
        this.endpoints = endpoints;
    }

    @Override
    public String toString() {
        return "TaskEndpoint{" +
                "id='" + id + '\'' +
                ", endpoints=" + endpoints +
                '}';
    }
}
