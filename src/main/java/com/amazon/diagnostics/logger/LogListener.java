/*
 * Receives each written log message, plus an idle call; both may throw.
 */
package com.amazon.diagnostics.logger;

public interface LogListener {
    void write(LogMessage message) throws Exception;
    void idle() throws Exception;
}
