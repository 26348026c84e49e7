/*
 * Thin front of one subsystem: each write method picks a level and a form and calls LoggerEngine,
 * which checks the level and builds the message. Error forms pass a fixed %s template with the
 * text or throwable as the only argument, and debug and trace forms are gated by DebugFilter
 * first.
 */
package com.amazon.diagnostics.logger;

import java.util.function.Supplier;

/**
 * A named logger of one subsystem. Every call goes to {@link LoggerEngine}, which decides what
 * is written.
 * <p>
 * The constructor touches neither the engine nor {@link DebugFilter}: DebugFilter's own
 * initialization writes through {@link Logger#GENERAL}.
 */
public class SubsystemLogger {
    private final String name;

    public SubsystemLogger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean accepts(MessageType messageLevel) {
        return LoggerEngine.getInstance().accepts(this, messageLevel);
    }

    public void write(MessageType messageLevel, String messageTemplate, Object... args) {
        // With no args the template is written unchanged; with args it goes through String.format.
        LoggerEngine.getInstance().writeLog(this, messageLevel, messageTemplate, args, null);
    }

    public void writeError(Throwable throwable) {
        // The text becomes the throwable's toString, and the throwable itself is attached to the
        // record.
        LoggerEngine.getInstance().writeLog(this, MessageType.ERROR, "%s", new Object[] {throwable}, throwable);
    }

    public void writeError(Throwable throwable, String message) {
        // Using %s with the message as its argument keeps a '%' in the message literal, e.g. "100%
        // done" is written as is.
        LoggerEngine.getInstance().writeLog(this, MessageType.ERROR, "%s", new Object[] {message}, throwable);
    }

    public void writeError(String messageTemplate, Object... args) {
        LoggerEngine.getInstance().writeLog(this, MessageType.ERROR, messageTemplate, args, null);
    }

    public void writeCriticalError(Throwable throwable) {
        LoggerEngine.getInstance().writeLog(this, MessageType.CRITICAL_ERROR, "%s", new Object[] {throwable}, throwable);
    }

    public void writeWarning(String message) {
        // Goes through the CharSequence form, which never formats.
        LoggerEngine.getInstance().writeLog(this, MessageType.WARNING, message);
    }

    public void writeInfo(CharSequence message) {
        LoggerEngine.getInstance().writeLog(this, MessageType.INFO, message);
    }

    /**
     * Debug and trace output of a subsystem is written only while the 'debug.filter' setting
     * accepts the subsystem name; see {@link DebugFilter}.
     */
    public void writeDebug(String message) {
        // DebugFilter is asked first; the engine then checks the DEBUG level as well.
        if (DebugFilter.isEnabledLegacyDebugLogging(this)) {
            LoggerEngine.getInstance().writeLog(this, MessageType.DEBUG, message);
        }
    }

    public void writeTrace(String message) {
        if (DebugFilter.isEnabledLegacyDebugLogging(this)) {
            LoggerEngine.getInstance().writeLog(this, MessageType.TRACE, message);
        }
    }

    /**
     * The supplier runs only when the message would be written.
     */
    public void writeTrace(Supplier<String> messageSupplier) {
        LoggerEngine loggerEngine = LoggerEngine.getInstance();
        // Both gates are checked here rather than left to writeLog, because writeLog needs the
        // finished text and so would run the supplier even for a rejected level.
        if (DebugFilter.isEnabledLegacyDebugLogging(this) && loggerEngine.accepts(this, MessageType.TRACE)) {
            loggerEngine.writeLog(this, MessageType.TRACE, messageSupplier.get());
        }
    }
}
