/*
 * Wraps a JDK-internal generator of key pairs and self-signed certificates through reflection, so
 * this code names neither internal package at compile time. The static block resolves the delegate
 * class once: it tries the first name and falls back to the second. If neither loads, class
 * initialization fails, and so does every later use of this class. Each instance holds one
 * delegate built by a constructor, and each method looks up the delegate's method by name and
 * parameter types and forwards the call. SelfSignedCertificateManager calls generate before it
 * reads the private key or the certificate.
 */
package com.amazon.sct.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import sun.security.x509.X500Name;

public class CertAndKeyGen {
    /**
     * The class resolved once by the static block, shared by all instances.
     */
    private static final Class DELEGATE_CLASS;
    static {
        Class cls;
        try {
            cls = Class.forName("sun.security.x509.CertAndKeyGen");
        } catch(Exception e) {
            try {
                cls = Class.forName("sun.security.tools.keytool.CertAndKeyGen");
            } catch(Exception e1) {
                throw new IllegalStateException("Could not find a CertAndKeyGen class", e1);
            }
        }
        DELEGATE_CLASS = cls;
    }

    private final Object delegate;

    public CertAndKeyGen(final String keyAlg, final String sigAlg) {
        try {
            delegate = DELEGATE_CLASS.getConstructor(String.class, String.class).newInstance(keyAlg, sigAlg);
        } catch(Exception e) {
            throw new IllegalStateException("Could not construct a CertAndKeyGen class", e);
        }
    }

    public CertAndKeyGen(final String keyAlg, final String sigAlg, final String providerName) {
        try {
            // The constructor is found by its exact parameter list of three Strings, so a null
            // providerName is passed through as an argument.
            delegate = DELEGATE_CLASS.getConstructor(String.class, String.class, String.class).newInstance(keyAlg, sigAlg, providerName);
        } catch(Exception e) {
            throw new IllegalStateException("Could not construct a CertAndKeyGen class", e);
        }
    }

    public void generate(final int keyBits) {
        try {
            // Integer.TYPE matches the delegate's primitive int parameter; Integer.class would not
            // match, and getMethod would throw. Any reflective failure, including one thrown
            // inside the delegate, is rethrown as a RuntimeException.
            DELEGATE_CLASS.getMethod("generate", Integer.TYPE).invoke(delegate, keyBits);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public PrivateKey getPrivateKey() {
        try {
            return (PrivateKey) DELEGATE_CLASS.getMethod("getPrivateKey").invoke(delegate);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public X509Certificate getSelfCertificate(final X500Name x500Name, final long validitySeconds) {
        try {
            // Long.TYPE likewise matches a primitive long validity period in seconds.
            return (X509Certificate) DELEGATE_CLASS.getMethod("getSelfCertificate", X500Name.class, Long.TYPE)
                    .invoke(delegate, x500Name, validitySeconds);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
