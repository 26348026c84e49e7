/*
 * Creates and inspects JKS stores that hold a self-signed RSA certificate under one fixed alias.
 * generateNewCertificate makes a fresh key pair and certificate. It puts the key and certificate
 * in the key store file and the certificate alone in the trust store file, so a peer trusting that
 * trust store accepts this key store's certificate. Each store file is opened if it exists or
 * created empty first (generateKeyStore, then getKeyStore), then modified and written back whole.
 * getCertificatesInfo and checkPassword only read stores.
 */
package com.amazon.sct.ssl;

import com.amazon.sct.cryptographer.StoresInfo;
import com.amazon.sct.security.CertAndKeyGen;
import com.amazon.sct.util.FilePermissionsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import sun.security.x509.X500Name;

public class SelfSignedCertificateManager implements CertificateManager {

    /**
     * Every store this class creates or reads uses this format.
     */
    private static final String KEY_STORE_TYPE = "JKS";

    /**
     * Fixed alias. A new certificate replaces the previous entry under this alias in both stores
     * instead of adding a second one.
     */
    private static final String ALIAS = "aws_dms";

    @Override
    public StoresInfo generateNewCertificate(String pathToFolder,
                                             String keyStoreFileName,
                                             String keyStorePassword,
                                             String trustStoreFileName,
                                             String trustStorePassword)
                throws CertificateException, NoSuchAlgorithmException, KeyStoreException,
                IOException, InvalidKeyException, NoSuchProviderException, SignatureException {

        // The key entry's chain holds only the self-signed certificate, because it is its own
        // issuer.
        X509Certificate[] chain = new X509Certificate[1];

        // RSA keys with SHA-256 signatures. The null provider name goes to the three-argument
        // delegate constructor.
        CertAndKeyGen certGen = new CertAndKeyGen("RSA", "SHA256WithRSA", null);
        certGen.generate(2048);

        // 31536000 seconds is 365 × 24 × 3600, so the certificate is valid for one year from
        // creation.
        X509Certificate x509Certificate = certGen.getSelfCertificate(
                new X500Name("CN=sct.example, O=Example Org, OU=Example Unit, L=Example City, ST=EX, C=USA"), 31536000L);
        chain[0] = x509Certificate;

        File keyStoreFile = getFile(pathToFolder, keyStoreFileName);

        // The password must be non-null. An existing store is opened with it, and its ALIAS entry
        // is replaced.
        KeyStore keyStore = generateKeyStore(keyStoreFile, keyStorePassword);
        keyStore.setKeyEntry(ALIAS, certGen.getPrivateKey(), keyStorePassword.toCharArray(), chain);
        // store rewrites the whole file with the current contents, including the entry just added.
        keyStore.store(new FileOutputStream(keyStoreFile), keyStorePassword.toCharArray());

        // Runs only after the file has been written.
        FilePermissionsUtil.createFileOrUpdatePermissions(keyStoreFile);

        File trustStoreFile = getFile(pathToFolder, trustStoreFileName);
        KeyStore trustStore = generateKeyStore(trustStoreFile, trustStorePassword);
        // Only the public certificate goes here, as a trusted-certificate entry; the private key
        // stays in the key store alone.
        trustStore.setCertificateEntry(ALIAS, x509Certificate);
        trustStore.store(new FileOutputStream(trustStoreFile), trustStorePassword.toCharArray());

        FilePermissionsUtil.createFileOrUpdatePermissions(trustStoreFile);

        // Validity is checked against the current time, so a new certificate normally reports
        // true.
        return new StoresInfo(keyStoreFile.getPath(), trustStoreFile.getPath(),
                checkValid(x509Certificate), ALIAS, x509Certificate.getNotAfter());
    }

    @Override
    public List<StoresInfo> getCertificatesInfo(String trustStoreFileName,
                                                String trustStorePassword)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        List<StoresInfo> soreInfoList = new ArrayList<>();
        // A missing file or a null password makes getKeyStore return null, and the result is an
        // empty list rather than an exception.
        KeyStore trustStore = getKeyStore(new File(trustStoreFileName), trustStorePassword);
        if (trustStore == null) {
            return soreInfoList;
        }
        Enumeration theAliases = trustStore.aliases();
        while (theAliases.hasMoreElements()) {
            String alias = (String) theAliases.nextElement();
            // For a key entry, KeyStore.getCertificate returns the first certificate of its chain.
            // The cast assumes every entry holds an X.509 certificate.
            X509Certificate certificate = (X509Certificate) trustStore.getCertificate(alias);
            // No key store path is known here, so that field is null.
            StoresInfo info = new StoresInfo(null, trustStoreFileName,
                    checkValid(certificate), alias, certificate.getNotAfter());
            soreInfoList.add(info);
        }
        return soreInfoList;
    }

    /**
     * Checks against the current time. Expired and not-yet-valid both give false instead of an
     * exception.
     */
    private boolean checkValid(X509Certificate x509Certificate)
            throws CertificateNotYetValidException, CertificateExpiredException {
        try {
            x509Certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException valException) {
            return false;
        }
    }

    @Override
    public boolean checkPassword(String pathToKeyStoreFile, String password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        File file = new File(pathToKeyStoreFile);
        // False is returned only for a non-null password with a missing file. Otherwise the store
        // is loaded, and a wrong password surfaces as an IOException from load, not as false.
        if (password != null && !file.exists()) {
            return false;
        }
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        keyStore.load(new FileInputStream(file), password.toCharArray());
        return true;
    }

    private KeyStore generateKeyStore(File file, String passwordKS)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // An existing file is loaded as it is. An empty store is created and written only for a
        // new file.
        KeyStore keyStore = getKeyStore(file, passwordKS);
        // Example: for a new file, getKeyStore returned null, so an empty store is created,
        // written to disk, and returned. For an existing file, the loaded store is returned
        // unchanged.
        if (passwordKS != null && !file.exists()) {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(null, null);
            keyStore.store(new FileOutputStream(file), passwordKS.toCharArray());
        }
        return keyStore;
    }

    private KeyStore getKeyStore(File file, String passwordKS)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = null;
        // Returns null for a null password or a missing file; otherwise load reads and checks the
        // whole store.
        if (passwordKS != null && file.exists()) {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(new FileInputStream(file), passwordKS.toCharArray());
        }
        return keyStore;
    }

    /**
     * Resolves fileName relative to pathToFolder. The file is not required to exist.
     */
    private File getFile(String pathToFolder, String fileName)
            throws FileNotFoundException {
        return new File(pathToFolder, fileName);
    }
}
