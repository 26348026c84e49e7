/*
 * Abstract base for the source and target endpoints, which Jackson deserializes as the DB, FS or
 * S3 subclass according to the JSON "type" value. It holds hostname, port, credentials and type. A
 * package-private copy constructor copies these shared fields. getInstanceBy switches on getType
 * to call the matching subclass copy constructor, so callers can copy an endpoint without knowing
 * its concrete class.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.EndpointType;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * EXISTING_PROPERTY makes Jackson take the subtype name from the "type" field that getType also
 * exposes, instead of writing a separate type id.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = DbEndpoint.class, name = "DB"),
        @JsonSubTypes.Type(value = FileSystemEndpoint.class, name = "FS"),
        @JsonSubTypes.Type(value = S3Endpoint.class, name = "S3")
})
public abstract class Endpoint {

    private String hostname;
    private Integer port;
    private Credentials credentials;
    private EndpointType type;

    Endpoint(Endpoint other) {
        hostname = other.hostname;
        port = other.port;
        // A copy never has null credentials: a null source object becomes an empty Credentials,
        // and otherwise the Credentials copy constructor is used.
        if (other.credentials == null) {
            credentials = new Credentials();
        } else {
            credentials = new Credentials(other.credentials);
        }
        type = other.type;
    }

    public Endpoint() {
    }

    // A null type makes the switch throw NullPointerException, and any type other than FS or S3 is
    // copied as a DbEndpoint.
    static Endpoint getInstanceBy(Endpoint endpoint) {
        switch (endpoint.getType()) {
            case DB:
                return new DbEndpoint((DbEndpoint) endpoint);
            case FS:
                return new FileSystemEndpoint((FileSystemEndpoint) endpoint);
            case S3:
                return new S3Endpoint((S3Endpoint) endpoint);
            default:
                return new DbEndpoint((DbEndpoint) endpoint);
        }
    }

    protected void setEndpointType(EndpointType type) {
        this.type = type;
    }

    public EndpointType getType() {
        return type;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}
