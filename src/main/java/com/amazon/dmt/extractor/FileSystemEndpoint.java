/*
 * Endpoint that adds a folder location to the base endpoint and pins its type to FS.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.EndpointType;

/**
 * File-system target of an agent: the folder it writes to. The endpoint type is always FS.
 */
public class FileSystemEndpoint extends Endpoint {

    private String location;

    public FileSystemEndpoint() {
        setEndpointType(EndpointType.FS);
    }

    public FileSystemEndpoint(FileSystemEndpoint endpoint) {
        super(endpoint);
        // The type is set again after the base fields are copied, so the copy is FS whatever the
        // source held.
        setEndpointType(EndpointType.FS);
        // The copy shares the source's location string.
        this.location = endpoint.location;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "FileSystemEndpoint{" +
                "location='" + location + '\'' +
                '}';
    }
}
