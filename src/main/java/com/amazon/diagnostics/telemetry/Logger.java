package com.amazon.diagnostics.telemetry;

import com.amazon.diagnostics.logger.SubsystemLogger;

/**
 * Class for logging telemetry events.
 */
public final class Logger {
    /**
     * Holder of the static TELEMETRY logger; no instances are created.
     */
    private Logger() {}

    /**
     * Default logger
     */
    public static final SubsystemLogger TELEMETRY = new SubsystemLogger("TELEMETRY");
}
