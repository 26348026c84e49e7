/*
 * Contract for registering and removing trust and key stores under a service name, plus a shared
 * helper that loads a JKS store file from a path.
 */
package com.amazon.sct.ssl.manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface SslManager {

    /**
     * Store format used by getKeyStore.
     */
    String STORE_TYPE = "JKS";

    /**
     * Protocol name SctSslManager passes to SSLContext.getInstance.
     */
    String PROTOCOL = "TLSv1.2";

    void subscribeTrustStore(String trustStore,
                             String trustStorePassword,
                             String service)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException;

    /**
     * Registers the key managers of the given store under the service name.
     */
    void subscribeKeyStore(String keyStore,
                           String keyPassword,
                           String service)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException;

    void unsubscribe(String service);

    /**
     * A null or empty path gives null instead of an error. Otherwise the file is read as JKS with
     * the password, which must then be non-null; a wrong password makes load throw.
     */
    default KeyStore getKeyStore(String store, String password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        KeyStore ks = null;
        if (store != null && !store.isEmpty()) {
            FileInputStream fs = new FileInputStream(store);
            ks = KeyStore.getInstance(STORE_TYPE);
            ks.load(fs, password.toCharArray());
            fs.close();
        }
        return ks;
    }
}
