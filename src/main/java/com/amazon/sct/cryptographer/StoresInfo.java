/*
 * Immutable result object: all five values are fixed in the constructor and only read back through
 * getters.
 */
package com.amazon.sct.cryptographer;

import java.util.Date;

/**
 * What a certificate manager reports about a key store and trust store: their paths, the
 * certificate's alias, whether it is valid now and when it expires.
 */
public class StoresInfo {

    private final String keyStorePath;
    private final String trustStorePath;
    /**
     * Whoever creates the object sets this flag; nothing here compares notAfter with the current
     * time.
     */
    private final boolean valid;
    private final String alias;
    /**
     * The Date is stored and returned as the same instance, so code that changes it changes what
     * this object reports.
     */
    private final Date notAfter;

    public StoresInfo(String keyStorePath, String trustStorePath, boolean valid, String alias, Date notAfter) {
        this.keyStorePath = keyStorePath;
        this.trustStorePath = trustStorePath;
        this.valid = valid;
        this.alias = alias;
        this.notAfter = notAfter;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public boolean isValid() {
        return valid;
    }

    public String getAlias() {
        return alias;
    }

    public Date getNotAfter() {
        return notAfter;
    }
}
