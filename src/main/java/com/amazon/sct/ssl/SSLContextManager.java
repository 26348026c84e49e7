/*
 * Abstraction for building an SSLContext from trust store and key store files and their passwords.
 */
package com.amazon.sct.ssl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

public interface SSLContextManager {

    /**
     * DefaultSSLContextManager treats a null or empty store path as absent.
     */
    SSLContext createSslContext(String trustStore,
                     String trustStorePassword,
                     String keyStore,
                     String keyStorePassword)
            throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException;

}
