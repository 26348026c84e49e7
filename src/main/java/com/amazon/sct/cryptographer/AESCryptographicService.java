/*
 * Encrypts and decrypts strings with AES in GCM mode through one shared instance. encryptData
 * draws a fresh 12-byte IV on each call, encrypts the UTF-8 bytes, puts the IV in front of the
 * ciphertext and its 16-byte tag, and Base64-encodes the result. decryptData splits that layout
 * back apart, so both methods must agree on the IV length and the tag size.
 */
package com.amazon.sct.cryptographer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCryptographicService implements CryptographicService {

    private static final CryptographicService INSTANCE = new AESCryptographicService();

    private static final String ALGORITHM_NAME = "AES";
    private static final String CIPHER_PARAM = "AES/GCM/NoPadding";

    private static final int IV_BYTE_LENGTH = 12;
    private static final int AUTH_TAG_BYTE_LENGTH = 16;

    private static final int AUTH_TAG_BIT_LENGTH = AUTH_TAG_BYTE_LENGTH * 8;
    /**
     * Shortest decodable input is 12 IV bytes plus 16 tag bytes, 28 in all, which is what
     * encrypting an empty string yields.
     */
    private static final int ENCRYPTED_DATA_MIN_BYTE_LENGTH = AUTH_TAG_BYTE_LENGTH + IV_BYTE_LENGTH;

    private AESCryptographicService() {
    }

    public static CryptographicService getInstance() {
        return INSTANCE;
    }

    @Override
    public String encryptData(byte[] key, String data) throws Exception {
        byte[] ivBytes = Utils.getRandomBytes(IV_BYTE_LENGTH);
        GCMParameterSpec param = new GCMParameterSpec(AUTH_TAG_BIT_LENGTH, ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM_NAME);
        Cipher cipher = Cipher.getInstance(CIPHER_PARAM);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, param, Utils.getSecureRandom());
        byte[] encryptData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // The layout is IV first, then ciphertext with its tag; a 5-character ASCII string gives
        // 12 + 5 + 16 = 33 bytes before Base64.
        byte[] result = new byte[IV_BYTE_LENGTH + encryptData.length];
        System.arraycopy(ivBytes, 0, result, 0, IV_BYTE_LENGTH);
        System.arraycopy(encryptData, 0, result, IV_BYTE_LENGTH, encryptData.length);
        return Base64.getEncoder().encodeToString(result);
    }

    @Override
    public String decryptData(byte[] key, String encryptedData) throws Exception {
        byte[] encryptionDecodeData = Base64.getDecoder().decode(encryptedData);
        // Rejects input too short to hold an IV and a tag before any cipher is built.
        if (encryptionDecodeData.length <  ENCRYPTED_DATA_MIN_BYTE_LENGTH) {
            throw new Exception();
        }
        byte[] ivBytes = Arrays.copyOfRange(encryptionDecodeData, 0, IV_BYTE_LENGTH);
        byte[] encryptData = Arrays.copyOfRange(encryptionDecodeData, IV_BYTE_LENGTH, encryptionDecodeData.length);
        GCMParameterSpec param = new GCMParameterSpec(AUTH_TAG_BIT_LENGTH, ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM_NAME);
        Cipher cipher = Cipher.getInstance(CIPHER_PARAM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, param, Utils.getSecureRandom());
        // doFinal verifies the GCM tag, so a wrong key or altered data throws instead of returning
        // text.
        return new String(cipher.doFinal(encryptData), StandardCharsets.UTF_8);
    }
}
