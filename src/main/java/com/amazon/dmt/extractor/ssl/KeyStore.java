/*
 * Builds the client key store for private certificates on top of AbstractStorage. getInstance uses
 * the given file and password only when both are non-null; otherwise it uses a new, randomly named
 * file under seedDatFolder with a generated password. In both cases generateKeyStore runs before
 * the instance is returned. addCertificate accepts only PRIVATE certificates and routes them by
 * content: text containing " : " is added as a private key with its chain, anything else as a lone
 * certificate. Errors are logged, not thrown.
 */
package com.amazon.dmt.extractor.ssl;

import com.amazon.dmt.extractor.Certificate;
import com.amazon.dmt.extractor.CertificateType;
import com.amazon.dmt.logs.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * Certificate keystore.
 * Use it to generate JKS for Private certificates
 * when -Djavax.net.ssl.keyStore= and -Djavax.net.ssl.keyStorePassword= not provided
 */
public final class KeyStore extends AbstractStorage {

    /**
     * The name is "agent_ks_", a UUID without hyphens, and ".jks", so each instance gets its own
     * file.
     */
    private KeyStore(Path seedDatFolder) {
        super(
                seedDatFolder,
                String.join("", "agent_ks_", UUID.randomUUID().toString().replace("-", ""), ".jks")
        );
    }

    private KeyStore(Path seedDatFolder, Path storeFile, String password) {
        super(seedDatFolder, storeFile, password);
    }

    public static KeyStore getInstance(Path seedDatFolder) {
        return getInstance(seedDatFolder, null, null);
    }

    public static KeyStore getInstance(Path seedDatFolder, Path storeFile, String password) {
        KeyStore result;
        if (Objects.nonNull(storeFile) && Objects.nonNull(password)) {
            result = new KeyStore(seedDatFolder, storeFile, password);
        } else {
            result = new KeyStore(seedDatFolder);
        }
        result.generateKeyStore();
        return result;
    }

    public void addCertificate(Certificate certificate) {
        if (Objects.isNull(certificate)) {
            return;
        }

        if (certificate.getType() == CertificateType.PRIVATE) {
            try {
                if (!certificate.getContent().contains(" : ")) {
                    super.addCertificate(certificate.getContent(), certificate.getAlias());
                } else {
                    super.addPrivateKey(certificate.getContent(), certificate.getAlias());
                }
            } catch (Exception ex) {
                Log.writeError(ex);
            }
        }
    }

    public boolean deleteKeyStore() {
        try {
            return deleteStorage();
        } catch (IOException ex) {
            Log.writeError(ex);
            return false;
        }
    }

    /**
     * getInstance ignores this result; false means generateStorage returned null or threw, and the
     * error has already been logged.
     */
    private boolean generateKeyStore() {
        try {
            if (Objects.nonNull(generateStorage())) {
                return true;
            }
        } catch (Exception ex) {
            Log.writeError(ex);
        }
        return false;
    }
}
