/*
 * Manages a JKS store file on disk for its subclasses. It picks a writable location, then either
 * creates the store (seeded from the JVM's cacerts when the file is empty) or loads the existing
 * one. It then adds certificates or private keys and rewrites the file after each change.
 * generateStorage must run before the other operations because it sets storeFile, which
 * getKeyStore, both add methods and deleteStorage read. Each add reloads the store from disk, so
 * no KeyStore object is kept between calls.
 */
package com.amazon.dmt.extractor.ssl;

import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.FilePermissionsUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.stream.IntStream;

@SuppressWarnings({"squid:S2070"})
abstract class AbstractStorage {
    // The same JKS type is used for every load and store, and CERTIFICATE_TYPE selects the
    // CertificateFactory for parsing certificates.
    private static final String STORE_TYPE = "JKS";
    private static final String CERTIFICATE_TYPE = "X.509";
    private static final int PASSWORD_LENGTH = 32;

    private final Path seedDatFolder;
    private final String fileName;
    private final String password;
    // Stays null, when only a file name was given, until generateStorage picks a path;
    // deleteStorage sets it back to null.
    private Path storeFile = null;

    // Records only a file name under seedDatFolder and a fresh random 32-character password;
    // generateStorage decides the actual path later.
    protected AbstractStorage(Path seedDatFolder, String fileName) {
        this.seedDatFolder = seedDatFolder;
        this.fileName = fileName;
        this.password = generatePassword(PASSWORD_LENGTH);
    }

    // Takes an existing file and its password, and keeps the file name so that generateStorage can
    // fall back to the same name under seedDatFolder if the given path is not writable.
    protected AbstractStorage(Path seedDatFolder, Path storeFile, String password) {
        this.seedDatFolder = seedDatFolder;
        this.fileName = storeFile.getFileName().toString();
        this.password = password;
        this.storeFile = storeFile;
    }

    public final String getStoreType() {
        return STORE_TYPE;
    }

    protected final String getFileName() {
        return fileName;
    }

    public final String getPassword() {
        return password;
    }

    public final Path getStoreFile() {
        return storeFile;
    }

    protected final java.security.KeyStore generateStorage() throws GeneralSecurityException, IOException {
        String storeFileName = getFileName();
        String storePassword = getPassword();
        // With a null password nothing is created on disk and null is returned.
        if (Objects.nonNull(storePassword)) {
            Path path = null;
            // Prefers the given store file. isFullPermission may create that file and its parent
            // folders as a side effect, so a missing file becomes an empty one here.
            if (Objects.nonNull(storeFile) && isFullPermission(storeFile)) {
                path = storeFile;
            }

            if (Objects.isNull(path)) {
                // Falls back to the file name inside seedDatFolder, which again is created if
                // missing.
                Path tmp = seedDatFolder.resolve(storeFileName);
                if (isFullPermission(tmp)) {
                    path = tmp;
                }
            }

            if (Objects.isNull(path)) {
                throw new IOException(String.format("Cannot generate storage %s. Access denied.", storeFileName));
            }

            // setting the storeFile only if all permission set
            storeFile = path;

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                java.security.KeyStore result = java.security.KeyStore.getInstance(STORE_TYPE);
                // An empty file, such as one just created by isFullPermission, is seeded from
                // cacerts and saved under this store's password. A non-empty file is loaded with
                // that password, so a wrong password fails here with an exception.
                if (Files.size(storeFile) <= 0L) {
                    File cacertFolder = new File(System.getProperty("java.home") + File.separatorChar + "lib" + File.separatorChar + "security");
                    File cacertFile = new File(cacertFolder, "cacerts");

                    char[] pass = "changeit".toCharArray();
                    try {
                        inputStream = new FileInputStream(cacertFile);
                    } catch (FileNotFoundException | SecurityException ex) {
                        Log.writeError("Error reading default trustStore.", ex);
                        inputStream = null;
                        pass = null;
                    }

                    // If cacerts could not be opened, both the stream and the password are null,
                    // and load then gives an empty store, so the new file starts with no entries.
                    result.load(inputStream, pass);

                    outputStream = Files.newOutputStream(storeFile);
                    result.store(outputStream, storePassword.toCharArray());
                } else {
                    inputStream = Files.newInputStream(storeFile);
                    result.load(inputStream, storePassword.toCharArray());
                }
                return result;
            } finally {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            }
        }
        return null;
    }

    // data is a Base64-encoded X.509 certificate. The file is rewritten only when the alias is
    // missing or holds a different certificate, so adding the same certificate again leaves the
    // file untouched. A null store (null password or missing file) means nothing happens.
    protected final void addCertificate(String data, String alias) throws GeneralSecurityException, IOException {
        java.security.KeyStore keyStore = getKeyStore();
        if (Objects.nonNull(keyStore)) {
            byte[] decoded = Base64.getDecoder().decode(data);

            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE);
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decoded));

            Certificate certificate = keyStore.getCertificate(alias);
            if (Objects.isNull(certificate) || !certificate.equals(x509Certificate)) {
                keyStore.setCertificateEntry(alias, x509Certificate);

                try (OutputStream outputStream = Files.newOutputStream(getStoreFile())) {
                    keyStore.store(outputStream, getPassword().toCharArray());
                }
            }
        }
    }

    // data is split on " : ". Part 0 names the key algorithm for KeyFactory, part 1 is a Base64
    // PKCS#8 key, and each later part is a Base64 X.509 certificate. For example, "RSA : key : c1
    // : c2" gives a chain of 2, because shift skips the first two parts.
    protected final void addPrivateKey(String data, String alias) throws GeneralSecurityException, IOException {
        java.security.KeyStore keyStore = getKeyStore();
        if (Objects.nonNull(keyStore)) {
            final int shift = 2;
            String[] encoded = data.split(" : ");
            KeyFactory keyFactory = KeyFactory.getInstance(encoded[0]);
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded[1]));
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);

            // The store password doubles as the key password here, matching the PasswordProtection
            // used when the entry is written.
            Key key = keyStore.getKey(alias, getPassword().toCharArray());
            if (Objects.isNull(key) || !key.equals(privateKey)) {
                Certificate[] certificateChain = new Certificate[encoded.length - shift];

                CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE);
                // A certificate that fails to parse is printed and its slot in the chain stays
                // null; the remaining parts are still parsed.
                IntStream.range(shift, encoded.length).forEach(index -> {
                    try {
                        X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(encoded[index])));
                        certificateChain[index - shift] = x509Certificate;
                    } catch (CertificateException ex) {
                        ex.printStackTrace();
                    }
                });

                java.security.KeyStore.PrivateKeyEntry privateKeyEntry = new java.security.KeyStore.PrivateKeyEntry(privateKey, certificateChain);
                java.security.KeyStore.ProtectionParameter protectionParameter = new java.security.KeyStore.PasswordProtection(getPassword().toCharArray());
                keyStore.setEntry(alias, privateKeyEntry, protectionParameter);

                try (OutputStream outputStream = Files.newOutputStream(getStoreFile())) {
                    keyStore.store(outputStream, getPassword().toCharArray());
                }
            }
        }
    }

    // Loads a fresh copy from storeFile on each call; returns null when the password is null or
    // the file does not exist.
    protected final java.security.KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        String password = getPassword();
        if (Objects.nonNull(password) && Files.exists(storeFile)) {
            java.security.KeyStore result = java.security.KeyStore.getInstance(STORE_TYPE);
            try (InputStream inputStream = Files.newInputStream(storeFile)) {
                result.load(inputStream, password.toCharArray());
            }
            return result;
        }
        return null;
    }

    // Deletes the file and clears storeFile, returning true; returns false when no file was set or
    // it no longer exists.
    protected final boolean deleteStorage() throws IOException {
        if (Objects.nonNull(storeFile) && Files.exists(storeFile)) {
            Files.delete(storeFile);
            storeFile = null;
            return true;
        }
        return false;
    }

    // Builds each character by first choosing one of seven ASCII ranges with equal chance, then a
    // code inside that range. The ranges together cover codes 33 to 126, so characters from small
    // ranges come up more often than letters. For example, case 1 with nextInt(10) = 3 gives code
    // 51, the digit 3. The default branch cannot be reached, since nextInt(7) returns 0 to 6.
    private String generatePassword(int length) {
        final int lowHyphen = 33;
        final int lowZero = 48;
        final int lowColon = 58;
        final int lowAt = 65;
        final int lowModul = 91;
        final int lowMark = 97;
        final int lowCurly = 123;

        StringBuilder result = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int index = 0; index < length; index++) {
            int symbol;
            switch (random.nextInt(7)) {
                case 0:
                    symbol = random.nextInt(15) + lowHyphen;
                    break;
                case 1:
                    symbol = random.nextInt(10) + lowZero;
                    break;
                case 2:
                    symbol = random.nextInt(7) + lowColon;
                    break;
                case 3:
                    symbol = random.nextInt(26) + lowAt;
                    break;
                case 4:
                    symbol = random.nextInt(7) + lowModul;
                    break;
                case 5:
                    symbol = random.nextInt(26) + lowMark;
                    break;
                case 6:
                    symbol = random.nextInt(4) + lowCurly;
                    break;
                default:
                    symbol = ' ';
            }
            result.append((char) symbol);
        }
        return result.toString();
    }

    // Creates a missing parent folder and file through FilePermissionsUtil, then accepts only a
    // writable path that is not a directory. Any SecurityException or IOException is logged and
    // returns false, so generateStorage moves on to the next candidate.
    private boolean isFullPermission(Path file) {
        try {
            if (Files.notExists(file)) {
                Path directories = file.getParent();
                if (Objects.nonNull(directories) && Files.notExists(directories)) {
                    FilePermissionsUtil.createFileOrUpdatePermissions(directories);
                }
                FilePermissionsUtil.createFileOrUpdatePermissions(file);
            }
            if (Files.isDirectory(file) || !Files.isWritable(file)) {
                // Throwing here routes directory and read-only cases into the same catch as real
                // failures, so they are logged and return false.
                throw new SecurityException();
            }
        } catch (SecurityException | IOException ex) {
            Log.writeError("Error checking permissions for file %s. The error: %s", null, file.toString(), ex.getMessage());
            return false;
        }
        return true;
    }
}
