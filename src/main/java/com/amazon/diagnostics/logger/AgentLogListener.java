/*
 * Adapts the engine's LogMessage to java.util.logging: each message becomes a LogRecord at the
 * mapped level on the general logger, and idle flushes that logger's handlers so records reach
 * their destination right after each write.
 */
package com.amazon.diagnostics.logger;

import com.amazon.dmt.logs.LoggerManager;
import com.amazon.dmt.logs.SctLevel;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes messages into the agent's log: the general java.util.logging logger that
 * {@link LoggerManager} configures, at the matching {@link SctLevel}.
 */
final class AgentLogListener implements LogListener {
    /**
     * Fetched once when the listener is created; LoggerEngine creates its only listener when its
     * class initializes.
     */
    private final java.util.logging.Logger agentLogger = LoggerManager.getGeneralLogger();

    boolean accepts(MessageType messageLevel) {
        // The same mapping serves accepts and write, so accepts tells exactly whether write's
        // record would pass the logger's level.
        return agentLogger.isLoggable(toLevel(messageLevel));
    }

    @Override
    public void write(LogMessage message) {
        LogRecord record = new LogRecord(toLevel(message.getType()), message.getText());
        // The subsystem name travels as the record's logger name.
        record.setLoggerName(message.getSubsystem());
        record.setThrown(message.getThrowable());
        agentLogger.log(record);
    }

    @Override
    public void idle() {
        for (Handler handler : agentLogger.getHandlers()) {
            handler.flush();
        }
    }

    private static Level toLevel(MessageType messageLevel) {
        switch (messageLevel) {
            case TRACE:
                return SctLevel.TRACE;
            case DEBUG:
                return SctLevel.DEBUG;
            case INFO:
                return Level.INFO;
            case WARNING:
                return Level.WARNING;
            case ERROR:
                return SctLevel.ERROR;
            default:
                // CRITICAL_ERROR, the only constant without its own case, maps here.
                return SctLevel.CRITICAL;
        }
    }
}
