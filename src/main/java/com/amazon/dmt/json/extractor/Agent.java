/*
 * Mutable bean holding an agent's id, name, description and endpoints, with no validation. Every
 * field starts null and changes only through its setter.
 */
package com.amazon.dmt.json.extractor;

import com.amazon.dmt.extractor.Endpoints;

/**
 * Agent description sent with the test and register actions. Plain bean filled through setters.
 */
public class Agent {
    private String id;
    private String name;
    private String description;
    private Endpoints endpoints;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Endpoints endpoints) {
        this.endpoints = endpoints;
    }

    @Override
    public String toString() {
        // Endpoints print through their own toString. Null fields print as null, inside quotes for
        // the string fields.
        return "Agent{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", endpoints=" + endpoints +
                '}';
    }
}
