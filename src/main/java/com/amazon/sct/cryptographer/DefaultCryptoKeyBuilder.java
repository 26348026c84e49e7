/*
 * Produces a 32-byte key stored in a seed.dat file inside the given folder, creating the folder
 * and the file as needed. buildKey checks the file's permissions, opens it, and retries
 * tryReadOrCreateKeyFile until an exclusive lock is obtained. Under the lock the helper either
 * writes a fresh random key to an empty file or reads back an existing 32-byte one. Any other file
 * length is treated as corruption.
 */
package com.amazon.sct.cryptographer;

import com.amazon.diagnostics.logger.DebugLogger;
import com.amazon.diagnostics.logger.Logger;
import com.amazon.sct.util.CustomFileUtils;
import com.amazon.sct.util.FilePermissionsUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.security.AccessControlException;

public class DefaultCryptoKeyBuilder implements CryptoKeyBuilder {

    private static final DebugLogger DEBUG = DebugLogger.of(Logger.GENERAL, "crypto");

    private static final String FILE_NAME = "seed.dat";

    private static final int FILE_ACCESS_ATTEMPTS_LIMIT = 5;
    private static final int FILE_ACCESS_ATTEMPT_DELAY_MILLIS = 1000;

    public static final int KEY_BYTE_LENGTH = 32;

    @Override
    public byte[] buildKey(String pathToFolder) throws IOException {
        CustomFileUtils.checkAndCreateDir(Paths.get(pathToFolder));
        File keyFile = new File(pathToFolder, FILE_NAME);
        // A file with permissions beyond its owner is deleted, then recreated empty below, so a
        // new key is written into it.
        if (!FilePermissionsUtil.fileHasOnlyOwnerPermissions(keyFile)) {
            keyFile.delete();
        }
        if (!keyFile.exists()) {
            FilePermissionsUtil.createFileOrUpdatePermissions(keyFile);
        }
        byte[] key;
        try (RandomAccessFile raf = new RandomAccessFile(keyFile, "rw");
                FileChannel channel = raf.getChannel()) {
            // Five tries with four one-second sleeps between them; after the fifth failed lock the
            // next pass throws AccessControlException, and an interrupt during a sleep is rethrown
            // as RuntimeException.
            int attempt = 0;
            do {
                if (attempt > 0) {
                    if (attempt >= FILE_ACCESS_ATTEMPTS_LIMIT) {
                        throw new AccessControlException("Unable to access security key file.");
                    }
                    try {
                        Thread.sleep(FILE_ACCESS_ATTEMPT_DELAY_MILLIS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                attempt++;
                DEBUG.write("Accessing security key file: attempt %s...", attempt);
                key = tryReadOrCreateKeyFile(keyFile, raf, channel);
            }
            while (key == null);
        }
        return key;
    }

    private byte[] tryReadOrCreateKeyFile(File file, RandomAccessFile raf, FileChannel channel) throws IOException {
        // tryLock returns null instead of waiting when another process holds the lock, which makes
        // buildKey retry; the lock is released when this try block ends.
        try (FileLock fileLock = channel.tryLock()) {
            if (fileLock == null) {
                DEBUG.write("Failed to lock security key file.");
                return null;
            }
            byte[] key;
            long fileLength = raf.length();
            // The length is checked under the lock, so only the lock holder decides whether to
            // write a new key or read the existing one.
            if (fileLength == 0) {
                DEBUG.write("Writing security key file...");
                key = generateKey();
                writeKey(channel, key);
            } else if (fileLength == KEY_BYTE_LENGTH) {
                DEBUG.write("Reading security key file...");
                key = readKey(channel);
            } else {
                throw new SecurityException("Security key file was corrupted.");
            }
            DEBUG.write("Security key is obtained successfully.");
            return key;
        }
    }

    private byte[] readKey(FileChannel channel) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(KEY_BYTE_LENGTH);
        do {
            channel.position(0).read(buf);
        } while (buf.position() < KEY_BYTE_LENGTH);
        return buf.array();
    }

    private void writeKey(FileChannel channel, byte[] key) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(key);
        // A write may store fewer bytes than requested, so it repeats until the buffer position
        // reaches the 32-byte key length.
        do {
            channel.write(buffer);
        } while (buffer.position() < KEY_BYTE_LENGTH);
    }

    private byte[] generateKey() {
        return Utils.getRandomBytes(KEY_BYTE_LENGTH);
    }
}
