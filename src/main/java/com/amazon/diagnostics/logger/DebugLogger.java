/*
 * Writes debug messages for one subsystem at a fixed level. Instances come from the static
 * factories, which check the full trace id against DebugFilter once and return the shared disabled
 * logger when it is rejected, so later writes need no filter check.
 */
package com.amazon.diagnostics.logger;

import java.util.function.Supplier;

public class DebugLogger {
    private final SubsystemLogger subsystem;
    private final MessageType messageLevel;
    private final String traceId;

    DebugLogger(SubsystemLogger subsystem, MessageType messageLevel, String traceId) {
        this.subsystem = subsystem;
        this.messageLevel = messageLevel;
        this.traceId = traceId;
    }

    public static DebugLogger of(SubsystemLogger subsystem, String traceId) {
        return of(subsystem, MessageType.DEBUG, traceId);
    }

    public static DebugLogger of(SubsystemLogger subsystem, MessageType messageLevel, String traceId) {
        // The filter sees the subsystem name joined by a dot to the trace id, so subsystem
        // "GENERAL" with trace "io" is tested as "GENERAL.io", but only the short id is kept for
        // toString.
        String fullTraceId = subsystem.getName() + '.' + traceId;
        if (DebugFilter.isEnabledTraceId(fullTraceId)) {
            return new DebugLogger(subsystem, messageLevel, traceId);
        } else {
            return DisabledDebugLogger.INSTANCE;
        }
    }

    public void write(CharSequence message) {
        LoggerEngine.getInstance().writeLog(subsystem, messageLevel, message);
    }

    public void write(String messageTemplate, Object... args) {
        LoggerEngine.getInstance().writeLog(subsystem, messageLevel, messageTemplate, args, null);
    }

    public void write(Supplier<String> messageSupplier) {
        LoggerEngine loggerEngine = LoggerEngine.getInstance();
        // The supplier runs only when the engine accepts this subsystem and level, so costly
        // message building is skipped otherwise.
        if (loggerEngine.accepts(subsystem, messageLevel)) {
            loggerEngine.writeLog(subsystem, messageLevel, (CharSequence) messageSupplier.get());
        }
    }

    /**
     * Always true, because a rejected trace id yields the disabled subclass instead of this class.
     */
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return traceId;
    }
}
