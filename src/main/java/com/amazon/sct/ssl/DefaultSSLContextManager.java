/*
 * Builds a TLSv1.2 SSLContext from JKS key store and trust store files given by path. The key
 * store is optional: with a null or empty path, no key managers are passed to the context. Trust
 * comes from the given trust store, or from the factory default when that path is null or empty.
 * The single shared instance holds no state between calls.
 */
package com.amazon.sct.ssl;

import com.amazon.sct.cryptographer.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class DefaultSSLContextManager implements SSLContextManager {

    /**
     * Eagerly created singleton; the class has no fields, so sharing it carries no state.
     */
    private static final SSLContextManager INSTANCE = new DefaultSSLContextManager();

    public static SSLContextManager getInstance() {
        return INSTANCE;
    }

    @Override
    public SSLContext createSslContext(String trustStore, String trustStorePassword,
                                       String keyStore, String keyStorePassword)
            throws NoSuchAlgorithmException, CertificateException,
                    KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {

        // Stays null when no key store path is given; SSLContext.init then falls back to the
        // default key managers of the installed providers.
        KeyManager[] kms = null;
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        KeyStore ksK = getKeyStore(keyStore, keyStorePassword);
        if (ksK != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password is also used to recover the private keys, so every key entry must
            // use that same password.
            kmf.init(ksK, keyStorePassword.toCharArray());
            kms = kmf.getKeyManagers();
        }
        KeyStore ksT = getKeyStore(trustStore, trustStorePassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // When ksT is null, the factory falls back to the JVM's default trust store.
        tmf.init(ksT);
        TrustManager[] tms = tmf.getTrustManagers();

        context.init(kms, tms, Utils.getSecureRandom());
        return context;
    }

    private KeyStore getKeyStore(String store, String password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        KeyStore ks = null;
        // A null or empty path yields null instead of an error, which callers read as "not
        // configured". A non-null path needs a non-null password.
        if (store != null && !store.isEmpty()) {
            FileInputStream fs = new FileInputStream(store);
            ks = KeyStore.getInstance("JKS");
            ks.load(fs, password.toCharArray());
            fs.close();
        }
        return ks;
    }
}
