/*
 * Checks that DefaultCryptoKeyBuilder creates a 32-byte seed.dat that only its owner can read and
 * write, returns its bytes as the key, and that the key works with AESCryptographicService. A seed
 * that others can read is replaced with a new key, which leaves older ciphertexts unreadable, and
 * a seed of the wrong length is refused with SecurityException. Each test uses its own temporary
 * folder and needs a file system with POSIX permissions.
 */
package com.amazon.sct.cryptographer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.diagnostics.logger.AgentLogCapture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultCryptoKeyBuilderTest {

    /**
     * A new folder for each test, so every test starts without a seed.
     */
    @TempDir
    Path dir;

    @Test
    void seedKeyIsOwnerOnlyAndEncryptsAValueThatDecryptsBack() throws Exception {
        // This nested folder does not exist yet, so the builder has to create it.
        Path folder = dir.resolve("new/folder");
        try (AgentLogCapture log = new AgentLogCapture(Level.ALL)) {
            byte[] key = new DefaultCryptoKeyBuilder().buildKey(folder.toString());

            Path seed = folder.resolve("seed.dat");
            assertEquals(32, key.length);
            // The key is the file's bytes as stored.
            assertArrayEquals(key, Files.readAllBytes(seed));
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(seed)));
            // What the crypto code reports reaches the agent's log.
            assertTrue(log.contains("Security key is obtained successfully."));

            CryptographicService aes = AESCryptographicService.getInstance();
            // A non-ASCII value checks that the characters survive the round trip.
            String encrypted = aes.encryptData(key, "pässword");
            assertFalse(encrypted.contains("pässword"));
            // A second builder reads the same seed, so its key decrypts what the first encrypted.
            assertEquals("pässword", aes.decryptData(new DefaultCryptoKeyBuilder().buildKey(folder.toString()), encrypted));
        }
    }

    @Test
    void aSeedReadableByOthersIsReplacedAndItsOldValuesNoLongerDecrypt() throws Exception {
        byte[] oldKey = new DefaultCryptoKeyBuilder().buildKey(dir.toString());
        String encrypted = AESCryptographicService.getInstance().encryptData(oldKey, "secret");
        // The seed is made readable by group and others.
        Files.setPosixFilePermissions(dir.resolve("seed.dat"), PosixFilePermissions.fromString("rw-r--r--"));

        byte[] newKey = new DefaultCryptoKeyBuilder().buildKey(dir.toString());

        assertFalse(Arrays.equals(oldKey, newKey));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("seed.dat"))));
        // The new key cannot decrypt what the replaced key encrypted.
        assertThrows(Exception.class, () -> AESCryptographicService.getInstance().decryptData(newKey, encrypted));
    }

    @Test
    void aSeedOfAnotherLengthIsRefused() throws Exception {
        Path seed = dir.resolve("seed.dat");
        Files.write(seed, new byte[10]);
        // Owner-only permissions, so only the length differs from a seed the builder accepts.
        Files.setPosixFilePermissions(seed, PosixFilePermissions.fromString("rw-------"));

        assertThrows(SecurityException.class, () -> new DefaultCryptoKeyBuilder().buildKey(dir.toString()));
    }
}
