package com.amazon.dmt.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The DigestTools util using to create hashsum and his conversions
 */
public final class DigestTools {

    /**
     * The MD5 for the DigestTools class
     */
    public static final String DIGEST_ALGORITHM_MD5 = "MD5";

    /**
     * The SHA-1 for the DigestTools class
     */
    public static final String DIGEST_ALGORITHM_SHA1 = "SHA-1";

    /**
     * The SHA-256 for the DigestTools class
     */
    public static final String DIGEST_ALGORITHM_SHA256 = "SHA-256";

    private DigestTools() {
        //Prevent instantiating
    }

    /**
     * To convert arguments to the one string and create hash of string by algorithm
     *
     * @param algorithm to hash by
     * @param values to convert and after hash it
     *
     * @return hashed string
     */
    public static String createHash(final String algorithm, final String... values){
        // Values are joined with no separator, so ("ab", "c") and ("a", "bc") give the same hash.
        // An unknown algorithm makes createDigest return null, and the hex conversion then throws
        // NullPointerException.
        return convertTheByteToHexFormat(createDigest(algorithm, String.join("", values).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * To digest array
     *
     * @param algorithm to use to digest
     * @param input need to digest
     * @return digested array
     */
    public static byte[] createDigest(final String algorithm, final byte[] input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            messageDigest.update(input);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException ex) {
            System.err.println(ex);
            // Callers get null for an unknown algorithm name and must check for it.
            return null;
        }
    }

    /**
     * Converting to hex
     *
     * @param value to converting to hex code
     * @return hex value as string
     */
    public static String convertTheByteToHexFormat(final byte[] value) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < value.length; index++) {
            // The 0xFF mask turns the signed byte into 0..255, so byte -1 gives "ff" rather than
            // "ffffffff".
            String string = Integer.toHexString(0xFF & value[index]);
            switch (string.length()) {
                // Single digits are zero-padded, so 0x0a gives "0a". Every byte takes exactly two
                // characters, and SHA-256 gives 64 of them.
                case 1 :
                    stringBuilder.append("0");
                    break;
            }
            stringBuilder.append(string);
        }
        return stringBuilder.toString();
    }
}
