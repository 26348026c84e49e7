/*
 * Holds the paths and passwords of the SSL trust and key stores as four independent string fields
 * with plain accessors. Nothing links a store to its password, and any field is null until it is
 * set. The fixed serialVersionUID keeps serialized instances readable while the fields keep their
 * names and types.
 */
package com.amazon.dmt;

import java.io.Serializable;

/**
 * The trust and key store files the agent made for its tasks' SSL connections, with their
 * passwords, so that they can be opened again after a restart.
 */
class SslContext implements Serializable {

    private static final long serialVersionUID = 4398721065328870951L;

    private String trustStoreFile;
    private String trustStorePassword;
    private String keyStoreFile;
    private String keyStorePassword;

    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    public void setTrustStoreFile(String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
