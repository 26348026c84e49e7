/*
 * Builds the truststore for public certificates on top of AbstractStorage. getInstance uses the
 * given file and password only when both are non-null; otherwise it uses a new "agent_ts_" file
 * with a UUID name under seedDatFolder and a generated password. It runs generateTustStorage
 * before returning. addCertificate ignores certificates that are not PUBLIC and adds the rest as
 * plain certificates under their alias. Errors are logged rather than thrown.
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
 * Certificate truststore.
 * Use it to generate JKS for Public certificates
 * when -Djavax.net.ssl.trustStore= and -Djavax.net.ssl.trustStorePassword= not provided
 */
public final class TrustStore extends AbstractStorage {

    private TrustStore(Path seedDatFolder) {
        super(
                seedDatFolder,
                String.join("", "agent_ts_", UUID.randomUUID().toString().replace("-", ""), ".jks")
        );
    }

    private TrustStore(Path seedDatFolder, Path storeFile, String password) {
        super(seedDatFolder, storeFile, password);
    }

    public static TrustStore getInstance(Path seedDatFolder) {
        return getInstance(seedDatFolder, null, null);
    }

    public static TrustStore getInstance(Path seedDatFolder, Path storeFile, String password) {
        TrustStore result;
        if (Objects.nonNull(storeFile) && Objects.nonNull(password)) {
            result = new TrustStore(seedDatFolder, storeFile, password);
        } else {
            result = new TrustStore(seedDatFolder);
        }

        // A failure here is only logged, and the instance is returned regardless.
        result.generateTustStorage();
        return result;
    }

    public void addCertificate(Certificate certificate) {
        if (Objects.isNull(certificate)) {
            return;
        }

        if (certificate.getType() == CertificateType.PUBLIC) {
            try {
                super.addCertificate(certificate.getContent(), certificate.getAlias());
            } catch (Exception ex) {
                Log.writeError(ex);
            }
        }
    }

    /**
     * Returns false when no file was deleted; an I/O failure is logged and also gives false.
     */
    public boolean deleteTrustStore() {
        try {
            return deleteStorage();
        } catch (IOException ex) {
            Log.writeError(ex);
            return false;
        }
    }

    private boolean generateTustStorage() {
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
