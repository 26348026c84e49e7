/*
 * Tests the self-signed certificate manager end to end. Each test generates a key store and a
 * trust store in a JUnit temporary directory, then reopens them through the manager's password
 * check and certificate listing. The first test also builds an SSL context from the pair.
 */
package com.amazon.sct.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.sct.cryptographer.StoresInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfSignedCertificateManagerTest {

    @TempDir
    Path dir;

    private final SelfSignedCertificateManager manager = new SelfSignedCertificateManager();

    @Test
    void generatedStoresOpenWithTheirPasswordsAndBuildAnSslContext() throws Exception {
        StoresInfo stores = manager.generateNewCertificate(dir.toString(), "ks.jks", "ksPass", "ts.jks", "tsPass");

        assertEquals("aws_dms", stores.getAlias());
        assertTrue(stores.isValid());
        // The key store file must be readable and writable by its owner only. Reading POSIX
        // permissions throws on file systems without them, so this check needs a POSIX system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Path.of(stores.getKeyStorePath()))));
        assertTrue(manager.checkPassword(stores.getKeyStorePath(), "ksPass"));
        assertTrue(manager.checkPassword(stores.getTrustStorePath(), "tsPass"));
        List<StoresInfo> trusted = manager.getCertificatesInfo(stores.getTrustStorePath(), "tsPass");
        assertEquals(1, trusted.size());
        assertEquals("aws_dms", trusted.get(0).getAlias());

        // The trust store and key store are each opened with their own password, and the resulting
        // context must report TLSv1.2.
        SSLContext context = DefaultSSLContextManager.getInstance().createSslContext(
                stores.getTrustStorePath(), "tsPass", stores.getKeyStorePath(), "ksPass");
        assertEquals("TLSv1.2", context.getProtocol());
        assertTrue(context.getServerSocketFactory().getSupportedCipherSuites().length > 0);

        // generating again into the same files replaces the entry
        StoresInfo again = manager.generateNewCertificate(dir.toString(), "ks.jks", "ksPass", "ts.jks", "tsPass");
        // A single entry after the second run shows that the alias is overwritten rather than
        // added beside the first.
        assertEquals(1, manager.getCertificatesInfo(again.getTrustStorePath(), "tsPass").size());
        assertTrue(manager.checkPassword(again.getKeyStorePath(), "ksPass"));
    }

    @Test
    void aWrongPasswordIsRefusedAndAMissingStoreIsFalse() throws Exception {
        StoresInfo stores = manager.generateNewCertificate(dir.toString(), "ks.jks", "ksPass", "ts.jks", "tsPass");

        // A wrong password must raise an IOException carrying that message, while a store file
        // that does not exist gives false instead of an exception.
        IOException refused = assertThrows(IOException.class, () -> manager.checkPassword(stores.getKeyStorePath(), "wrong"));
        assertTrue(refused.getMessage().contains("password was incorrect"));
        assertFalse(manager.checkPassword(dir.resolve("missing.jks").toString(), "ksPass"));
    }
}
