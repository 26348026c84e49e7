/*
 * Process-wide singleton that every SubsystemLogger calls: writeLog asks accepts, builds a
 * LogMessage and passes it to AgentLogListener on the caller's thread. Both writeLog forms check
 * the level before doing any work, so formatting is skipped for rejected messages. The statistics
 * root frame is named Session; scopes push frames onto it and counters from anywhere land in the
 * top frame.
 */
package com.amazon.diagnostics.logger;

import com.amazon.diagnostics.statistics.MultiTimeCounterSet;

/**
 * Decides which messages of a subsystem are written, hands each written message as a
 * {@link LogMessage} to the program's sink, the agent's log, and holds the statistics that
 * logging scopes and the GC informer feed.
 */
public final class LoggerEngine {
    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static final LoggerEngine INSTANCE = new LoggerEngine();

    private final AgentLogListener agentLog = new AgentLogListener();
    private final MultiTimeCounterSet statistics = new MultiTimeCounterSet("Session");

    private LoggerEngine() {
    }

    public static LoggerEngine getInstance() {
        return INSTANCE;
    }

    public MultiTimeCounterSet getStatistics() {
        return statistics;
    }

    /**
     * A level is accepted when the agent's log takes it.
     */
    public boolean accepts(SubsystemLogger subsystem, MessageType messageLevel) {
        // The subsystem argument is ignored; the level alone decides.
        return agentLog.accepts(messageLevel);
    }

    public void writeLog(SubsystemLogger subsystem, MessageType messageLevel, CharSequence message) {
        if (accepts(subsystem, messageLevel)) {
            // The text is taken as is through toString and carries no throwable.
            dispatch(new LogMessage(subsystem.getName(), messageLevel, message.toString(), null));
        }
    }

    /**
     * The template is formatted with String.format only when the level is accepted and there are
     * arguments; without arguments it is written as it is, so a '%' in it is kept.
     */
    public void writeLog(SubsystemLogger subsystem, MessageType messageLevel,
                         String messageTemplate, Object[] args, Throwable throwable) {
        if (accepts(subsystem, messageLevel)) {
            dispatch(new LogMessage(subsystem.getName(), messageLevel,
                    args == null || args.length == 0 ? messageTemplate : String.format(messageTemplate, args), throwable));
        }
    }

    /**
     * Opens a scope that logs its start and, on close, its time and memory use; with
     * statisticsFrame its counters are gathered in a frame of their own and dumped on close.
     */
    public LoggingScope createLoggingScope(SubsystemLogger subsystem, MessageType messageLevel,
                                           String scopeName, boolean statisticsFrame) {
        return new LoggingScopeImpl(subsystem, messageLevel, scopeName, statisticsFrame);
    }

    /**
     * Messages are written on the caller's thread, so the sink is idle again after each one. A
     * failing sink cannot report through itself, so its error goes to standard error.
     */
    private void dispatch(LogMessage message) {
        try {
            // write then idle, so each record is flushed before the caller goes on; exceptions
            // from either are not rethrown, so logging never fails the caller.
            agentLog.write(message);
            agentLog.idle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
