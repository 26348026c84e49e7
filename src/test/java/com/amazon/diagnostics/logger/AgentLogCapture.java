/*
 * Test helper that records, as a java.util.logging Handler, every LogRecord reaching the general
 * agent logger between construction and close. On construction it sets that logger to a chosen
 * level. Used in try-with-resources, close then always detaches the handler and restores the
 * earlier level.
 */
package com.amazon.diagnostics.logger;

import com.amazon.dmt.logs.LoggerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

/**
 * Collects what reaches the agent's general log while open, with the log open at the given level.
 */
public final class AgentLogCapture extends Handler implements AutoCloseable {
    /**
     * A copy-on-write list lets records be added from other threads while a test streams over it.
     */
    public final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private final java.util.logging.Logger agentLogger = LoggerManager.getGeneralLogger();
    /**
     * Field initializers run before the constructor body, so this captures the level in force
     * before the constructor changes it.
     */
    private final Level previousLevel = agentLogger.getLevel();

    public AgentLogCapture(Level level) {
        agentLogger.setLevel(level);
        agentLogger.addHandler(this);
    }

    public boolean contains(String text) {
        return records.stream().anyMatch(record -> record.getMessage().contains(text));
    }

    public List<LogRecord> of(String subsystem) {
        return records.stream().filter(record -> subsystem.equals(record.getLoggerName())).collect(Collectors.toList());
    }

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        agentLogger.removeHandler(this);
        agentLogger.setLevel(previousLevel);
    }
}
