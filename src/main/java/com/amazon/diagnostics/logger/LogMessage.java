/*
 * Immutable value for one log event; only code in its package can build one, and LoggerEngine does
 * so for each accepted message before handing it to the sink.
 */
package com.amazon.diagnostics.logger;

/**
 * One log event as the engine hands it to its {@link LogListener}.
 */
public final class LogMessage {
    private final String subsystem;
    private final MessageType type;
    private final String text;
    private final Throwable throwable;

    /**
     * The throwable may be null; the other values come from the engine's writeLog calls.
     */
    LogMessage(String subsystem, MessageType type, String text, Throwable throwable) {
        this.subsystem = subsystem;
        this.type = type;
        this.text = text;
        this.throwable = throwable;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public MessageType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * Null when the message carries no exception.
     */
    public Throwable getThrowable() {
        return throwable;
    }
}
