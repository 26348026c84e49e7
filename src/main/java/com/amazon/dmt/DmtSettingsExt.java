package com.amazon.dmt;

/**
 * Exposes some configuration properties read by DMT.
 */
public interface DmtSettingsExt {
    /**
     * @return decimal separator used for communication.
     */
    static String getDecimalSeparatorForCommunication() {
        // Delegates to the DmtResourceController instance, so the value follows that instance's
        // settings.
        final DmtResourceController instance = DmtResourceController.getInstance();
        return instance.getDecimalSeparatorForCommunication();
    }
}
