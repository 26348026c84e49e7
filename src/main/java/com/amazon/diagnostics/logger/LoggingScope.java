/*
 * A closeable span of logging with a default level, an explicit-level write and milestone notes,
 * ended by close.
 */
package com.amazon.diagnostics.logger;

public interface LoggingScope extends AutoCloseable {
    
    void write(MessageType messageLevel, String messageTemplate, Object... args);
    
    void write(String messageTemplate, Object... args);
    
    void writeMilestone(String message);

    @Override
    void close();
}
