/*
 * Composite X509TrustManager over the per-server trust managers of SctSslManager and the
 * cacerts-based default list. A chain is accepted as soon as any subscribed manager accepts it;
 * each rejection is only traced. Only when none accepts are the default managers consulted, and
 * their exception becomes the rejection. Both collections are shared references read on every
 * call, so subscriptions made after construction apply.
 */
package com.amazon.sct.ssl.manager;

import com.amazon.diagnostics.logger.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

public class SctX509TrustManager implements X509TrustManager {

    /**
     * Live per-server map owned by SctSslManager.
     */
    private final Map<String,List<X509TrustManager>> trustManagers;

    /**
     * Fallback managers built from cacerts by SctSslManager.
     */
    private final List<X509TrustManager> defaultManager;

    public SctX509TrustManager(Map<String,List<X509TrustManager>> trustManagers,
                               List<X509TrustManager> defaultManager) {
        this.trustManagers = trustManagers;
        this.defaultManager = defaultManager;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        // Concatenates the issuers of the subscribed managers only; the default managers are not
        // included. The result is null when no server is subscribed.
        X509Certificate[] result = null;
        for (List<X509TrustManager> x509TrustManagers : trustManagers.values()) {
            for (X509TrustManager x509TrustManager : x509TrustManagers) {
                X509Certificate[] acceptedIssuers = x509TrustManager.getAcceptedIssuers();
                if (result == null) {
                    result = new X509Certificate[acceptedIssuers.length];
                    System.arraycopy(acceptedIssuers, 0, result, 0, acceptedIssuers.length);
                } else {
                    X509Certificate[] buf = result;
                    result = new X509Certificate[result.length + acceptedIssuers.length];
                    System.arraycopy(buf, 0, result, 0, buf.length);
                    System.arraycopy(acceptedIssuers, 0, result, buf.length, acceptedIssuers.length);
                }
            }
        }
        return result;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The first subscribed manager that accepts ends the check successfully.
        for (List<X509TrustManager> x509TrustManagers : trustManagers.values()) {
            for (X509TrustManager x509TrustManager : x509TrustManagers) {
                try {
                    x509TrustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    Logger.GENERAL.writeTrace("Check server trusted - false, try next...");
                }
            }
        }
        // Reached only when no subscribed manager accepted. A CertificateException from a default
        // manager propagates to the TLS layer as a rejection.
        for (X509TrustManager x509TrustManager : defaultManager) {
            x509TrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Same order as checkServerTrusted: subscribed managers first, then the defaults.
        for (List<X509TrustManager> x509TrustManagers : trustManagers.values()) {
            for (X509TrustManager x509TrustManager : x509TrustManagers) {
                try {
                    x509TrustManager.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    Logger.GENERAL.writeTrace("Check server trusted - false, try next...");
                }
            }
        }
        for (X509TrustManager x509TrustManager : defaultManager) {
            x509TrustManager.checkClientTrusted(chain, authType);
        }
    }
}
