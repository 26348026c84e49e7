/*
 * Holds the shared GENERAL subsystem logger, which DebugFilter also uses to report errors.
 */
package com.amazon.diagnostics.logger;

public final class Logger {

    private Logger() {
    }

    public static final SubsystemLogger GENERAL = new SubsystemLogger("GENERAL");
}
