/*
 * Mutable bean of a version string and a Status. It is also the base of the ping reply, which
 * reaches these fields only through the getters and setters.
 */
package com.amazon.dmt.json.http;

import com.amazon.dmt.json.extractor.Status;

/**
 * Reply to a successful agent action: the agent version and its state.
 */
public class SuccessfulResponse {
    private String version;
    private Status status;

    public SuccessfulResponse() {
    }

    public SuccessfulResponse(String version, Status status) {
        this.version = version;
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Status prints through its own toString, or as null when unset.
        return "SuccessfulResponse{" +
                "version='" + version + '\'' +
                ", status=" + status +
                '}';
    }
}
