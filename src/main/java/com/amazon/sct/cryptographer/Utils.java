/*
 * Supplies random number generators and random byte arrays for keys and IVs. On Windows it first
 * asks for the Windows-PRNG algorithm and falls back to a default SecureRandom if that fails; on
 * other systems it uses the default directly.
 */
package com.amazon.sct.cryptographer;

import com.amazon.diagnostics.logger.Logger;
import com.amazon.sct.util.OSType;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public final class Utils {

    private Utils() {
    }

    public static SecureRandom getSecureRandom() {
        try {
            switch (OSType.getOS_Type()) {
                case Windows -> {
                    return SecureRandom.getInstance("Windows-PRNG");
                }
            }
        } catch (GeneralSecurityException gse) {
            Logger.GENERAL.writeWarning(
                    "Failed to acquire platform-specific random number generator: " +
                            gse.getMessage());
        }

        return new SecureRandom();
    }

    /**
     * Each call gets a new generator through getSecureRandom.
     */
    public static byte[] getRandomBytes(int length) {
        byte[] randomBytes = new byte[length];
        getSecureRandom().nextBytes(randomBytes);
        return randomBytes;
    }
}
