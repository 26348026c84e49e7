/*
 * Immutable set of connection details plus a local path. Only location can be read back; the other
 * four values appear only in toString.
 */
package com.amazon.dmt.extractor;

/**
 * Where an extraction writes its files. Callers give only the local folder (location) and leave
 * the host, port, user and password of a remote location empty.
 */
public class TargetLocation {

    private final String hostname;
    private final String port;
    private final String username;
    private final String password;
    private final String location;

    public TargetLocation(String hostname, String port, String username, String password, String location) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // The password text never appears in the result: null or empty prints as '' and anything
        // else as '***'. The other fields print as given, with null shown as null.
        return "TargetLocation{" +
                "hostname='" + hostname + '\'' +
                ", port='" + port + '\'' +
                ", username='" + username + '\'' +
                ", password=" + (password == null || password.isEmpty() ? "''" : "'***'") +
                ", location='" + location + '\'' +
                '}';
    }
}
