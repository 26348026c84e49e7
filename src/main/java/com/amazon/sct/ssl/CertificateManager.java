/*
 * Contract for three jobs: creating a self-signed certificate in a matching key store and trust
 * store pair, listing the certificates held in a trust store, and testing whether a password opens
 * a key store file.
 */
package com.amazon.sct.ssl;

import com.amazon.sct.cryptographer.StoresInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.List;

public interface CertificateManager {

    /**
     * Both store files are resolved inside pathToFolder. The returned StoresInfo carries both
     * paths, the validity and alias of the new certificate, and its expiry date.
     */
    StoresInfo generateNewCertificate(String pathToFolder, String keyStoreFileName,
                                      String keyStorePassword,
                                      String trustStoreFileName,
                                      String trustStorePassword)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
            IOException, InvalidKeyException, NoSuchProviderException, SignatureException;

    /**
     * In SelfSignedCertificateManager this yields one entry per alias in the trust store, with no
     * key store path.
     */
    List<StoresInfo> getCertificatesInfo(String trustStoreFileName,
                                         String trustStorePassword)
        throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
                IOException;

    /**
     * In SelfSignedCertificateManager a missing file with a non-null password gives false. Load
     * failures are thrown instead of being reported as false.
     */
    boolean checkPassword(String pathToKeyStoreFile, String password)
        throws  IOException, KeyStoreException,
                CertificateException, NoSuchAlgorithmException;

}
