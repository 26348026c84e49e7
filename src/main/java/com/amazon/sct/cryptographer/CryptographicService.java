package com.amazon.sct.cryptographer;

/**
 * Contract for encrypting a string to text and reversing that with a byte key.
 */
public interface CryptographicService {
    String encryptData(byte[] key, String data) throws Exception;

    String decryptData(byte[] key, String encryptedData) throws Exception;
}
