/*
 * Six levels that AgentLogListener maps one to one onto java.util.logging levels, CRITICAL_ERROR
 * through its default branch.
 */
package com.amazon.diagnostics.logger;

/**
 * Message levels in increasing severity; a level accepts itself and everything after it.
 */
public enum MessageType {
    TRACE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    CRITICAL_ERROR
}
