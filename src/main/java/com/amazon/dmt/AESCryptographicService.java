/*
 * Pairs one shared AES cryptographic service with a per-instance key built from a directory path,
 * and prefixes plaintext with a phrase so that decryption can check it. getInstance creates the
 * directory when absent and builds the key before returning, so encrypt and decrypt always run
 * with a key set. A single static lock serializes key building, encryption and decryption across
 * all instances.
 */
package com.amazon.dmt;

import com.amazon.sct.cryptographer.CryptoKeyBuilder;
import com.amazon.sct.cryptographer.CryptographicService;
import com.amazon.sct.cryptographer.DefaultCryptoKeyBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @see com.amazon.sct.cryptographer.AESCryptographicService
 */
final class AESCryptographicService {

    private static final CryptographicService CRYPTOGRAPHIC_SERVICE = com.amazon.sct.cryptographer
            .AESCryptographicService.getInstance();
    /**
     * Static, so one lock is shared by every instance, not held per key.
     */
    private static final Lock LOCK = new ReentrantLock();

    private byte[] key;

    private AESCryptographicService() {
    }

    static AESCryptographicService getInstance(final Path path) throws Exception {
        final AESCryptographicService result = new AESCryptographicService();
        result.initializationSeed(path);
        return result;
    }

    void initializationSeed(final Path path) throws Exception {
        LOCK.lock();
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
            final CryptoKeyBuilder cryptoKeyBuilder = new DefaultCryptoKeyBuilder();
            // The builder receives the absolute path, so a relative and an absolute spelling of
            // the same directory pass it the same string.
            this.key = cryptoKeyBuilder.buildKey(path.toAbsolutePath().toString());
        } finally {
            LOCK.unlock();
        }
    }

    String encryptData(final String phrase, final String data) throws Exception {
        LOCK.lock();
        try {
            // The phrase is prepended before encryption; for example, phrase "p:" and data "abc"
            // encrypt the string "p:abc".
            return CRYPTOGRAPHIC_SERVICE.encryptData(this.key, String.join("", phrase, data));
        } finally {
            LOCK.unlock();
        }
    }

    String decryptData(final String phrase, final String encryptionData64) throws Exception {
        LOCK.lock();
        try {
            final String decryptData = CRYPTOGRAPHIC_SERVICE.decryptData(this.key, encryptionData64);
            // A missing phrase prefix yields null rather than an exception.
            if (!decryptData.startsWith(phrase)) {
                return null;
            }
            // replace removes every occurrence of the phrase, not only the prefix; with phrase
            // "ab" and plaintext "abxab" the result is "x".
            return decryptData.replace(phrase, "");
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Same steps as decryptData; a decryption failure is rethrown unchanged by the inner catch.
     */
    String decryptDataWithoutLogWrite(final String phrase, final String encryptionData64) throws Exception {
        LOCK.lock();
        try {
            final String decryptData;
            try {
                decryptData = CRYPTOGRAPHIC_SERVICE.decryptData(this.key, encryptionData64);
            }catch (Exception ex) {
                throw ex;
            }
            if (!decryptData.startsWith(phrase)) {
                return null;
            }
            return decryptData.replace(phrase, "");
        } finally {
            LOCK.unlock();
        }
    }
}
