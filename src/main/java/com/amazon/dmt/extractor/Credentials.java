/*
 * Holds one endpoint's secrets as four nullable strings; which pair is filled depends on the
 * constructor or setters used. Equality and hashing use all four fields, secrets included, so a
 * changed password alone makes two objects unequal, while toString hides the secrets.
 */
package com.amazon.dmt.extractor;

import java.io.Serializable;
import java.util.Objects;

/**
 * Credentials of an endpoint: user name and password for a database, access key id and secret
 * access key for Amazon S3 or a Snowball appliance. toString masks the secrets.
 */
public class Credentials implements Serializable {

    private static final long serialVersionUID = -3127449170384528137L;

    private String username;
    private String password;
    private String accessKeyId;
    private String secretAccessKey;

    public Credentials() {
    }

    /**
     * Copies the four references, and other must not be null; later setter calls on either object
     * do not affect the other.
     */
    public Credentials(Credentials other) {
        this.username = other.username;
        this.password = other.password;
        this.accessKeyId = other.accessKeyId;
        this.secretAccessKey = other.secretAccessKey;
    }

    /**
     * Leaves username and password null.
     */
    public Credentials(String accessKeyId, String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Credentials)) return false;

        Credentials that = (Credentials) object;

        return Objects.equals(username, that.username) &&
                Objects.equals(password, that.password) &&
                Objects.equals(accessKeyId, that.accessKeyId) &&
                Objects.equals(secretAccessKey, that.secretAccessKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, accessKeyId, secretAccessKey);
    }

    /**
     * Secrets are shown as "***" when set, so the object can be logged.
     */
    @Override
    public String toString() {
        // A set secret prints as '***' whatever its length, even when it is empty, and an unset
        // one prints as null without quotes, so the output still shows whether a secret is
        // present. The other two fields print in full, with quotes even when null, e.g.
        // Credentials{username='u', password='***', accessKeyId='null', secretAccessKey=null}.
        return "Credentials{" +
                "username='" + username + '\'' +
                ", password=" + (password == null ? null : "'***'") +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", secretAccessKey=" + (secretAccessKey == null ? null : "'***'") +
                '}';
    }
}
