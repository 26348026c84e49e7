/*
 * Installs one process-wide TLSv1.2 SSLContext as the JVM default and lets callers add or remove
 * trust stores and key stores per server name while it is in use. The key and trust managers given
 * to the context are composites that read the two shared maps on every call. Subscribe and
 * unsubscribe therefore take effect for later handshakes without the context being initialized
 * again. Trust falls back to the JDK's cacerts store, which is loaded once at construction into
 * defaultManager. Everything is built on the first getInstance call.
 */
package com.amazon.sct.ssl.manager;

import com.amazon.diagnostics.logger.Logger;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public final class SctSslManager implements SslManager {

    private final SSLContext sslContext;

    private final X509TrustManager customTm;

    private final X509KeyManager customKm;

    /**
     * Per-server trust managers, keyed by server name. The same map object is read by
     * SctX509TrustManager, and ConcurrentHashMap lets it change during handshakes.
     */
    private final Map<String,List<X509TrustManager>> trustManagers = new ConcurrentHashMap<>();

    /**
     * Per-server key managers, shared the same way with SctX509KeyManager.
     */
    private final Map<String,List<X509KeyManager>> keyManagers = new ConcurrentHashMap<>();

    /**
     * Trust managers built from cacerts. They are filled during construction, before any handshake
     * can use them.
     */
    private final List<X509TrustManager> defaultManager = new ArrayList<>();

    private static SctSslManager instance;

    /**
     * The first call builds the context and replaces the JVM default SSLContext; later calls
     * return the same object.
     */
    public static SctSslManager getInstance() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        if (instance == null) {
            synchronized(SctSslManager.class) {
                if (instance == null) {
                    instance = new SctSslManager();
                }
            }
        }
        return instance;
    }

    private SctSslManager()
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        sslContext = SSLContext.getInstance(PROTOCOL);

        try {
            // A cacerts read failure is logged and construction continues with an empty
            // defaultManager.
            prepareDefaultTrustManager();
        } catch (IOException | CertificateException e) {
            Logger.GENERAL.writeCriticalError(e);
        }

        // The maps and list are passed by reference, not copied, which is what makes later
        // subscriptions visible to the context.
        customTm = new SctX509TrustManager(trustManagers, defaultManager);
        customKm = new SctX509KeyManager(keyManagers);

        // A null SecureRandom makes SSLContext use its default source of randomness.
        sslContext.init(new KeyManager[]{customKm}, new TrustManager[]{customTm}, null);
        // From here on, code that asks for SSLContext.getDefault gets this context with its
        // composite managers.
        SSLContext.setDefault(sslContext);
    }

    private void prepareDefaultTrustManager()
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        String filename = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
        // Fixed password used to open the JDK's bundled cacerts store.
        String password = "changeit";

        KeyStore keystore = getKeyStore(filename, password);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultManager.add((X509TrustManager) tm);
            }
        }
    }

    @Override
    public void subscribeTrustStore(String trustStore, String trustStorePassword, String server)
            throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException {
        // A null or empty path gives a null store, and tmf.init then uses the JVM default trust
        // store for this server's entry.
        KeyStore ksT = getKeyStore(trustStore, trustStorePassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ksT);
        // The first subscription for a server wins. A later call for the same server still loads
        // the store, but it keeps the existing list; to replace it, call unsubscribe first.
        List<X509TrustManager> x509TrustManagers = trustManagers.get(server);
        if(x509TrustManagers == null) {
            x509TrustManagers = new ArrayList<>();
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509TrustManagers.add((X509TrustManager) tm);
                }
            }
            trustManagers.put(server, x509TrustManagers);
        }
    }

    @Override
    public void subscribeKeyStore(String keyStore, String keyPassword, String server)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
        KeyStore ksK = getKeyStore(keyStore, keyPassword);
        // With a null or empty path, nothing is registered for the server.
        if (ksK != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // keyPassword opens the store and also recovers its private keys.
            kmf.init(ksK, keyPassword.toCharArray());
            List<X509KeyManager> x509KeyManagers = keyManagers.get(server);
            if(x509KeyManagers == null) {
                x509KeyManagers = new ArrayList<>();
                for (KeyManager km : kmf.getKeyManagers()) {
                    if (km instanceof X509KeyManager) {
                        x509KeyManagers.add((X509KeyManager) km);
                    }
                }
                keyManagers.put(server, x509KeyManagers);
            }
        }
    }

    @Override
    public void unsubscribe(String server) {
        // Removes both kinds of entry for the server. Handshakes that start afterwards no longer
        // consult them.
        trustManagers.remove(server);
        keyManagers.remove(server);
    }
}
