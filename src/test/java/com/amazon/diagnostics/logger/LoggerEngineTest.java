/*
 * Tests of the diagnostics logger. Each case runs inside an AgentLogCapture and asserts on the
 * captured message text, levels and logger names. They cover counter dumps, logging scopes with
 * milestones, the mapping from MessageType to log levels and level filtering that skips building
 * messages. They also cover self-time accounting of nested timers and frame push and pop.
 */
package com.amazon.diagnostics.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.diagnostics.statistics.AsyncCounterSet;
import com.amazon.diagnostics.statistics.AsyncTimeCounterSet;
import com.amazon.diagnostics.statistics.MultiTimeCounterSet;
import com.amazon.dmt.logs.SctLevel;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LoggerEngineTest {

    @Test
    void countersTimeCountersAndScopeAreWrittenToTheAgentLog() {
        try (AgentLogCapture log = new AgentLogCapture(Level.ALL)) {
            AsyncCounterSet counters = new AsyncCounterSet("Rows");
            counters.incrementCounter("read", 5);
            counters.incrementCounter("read", 7);
            // Increments to the same name add up, so 5 and 7 appear as read: 12 in the dump.
            counters.dump(MessageType.INFO);

            try (LoggingScope scope = LoggerEngine.getInstance().createLoggingScope(Logger.GENERAL, MessageType.INFO, "Load", true)) {
                // The dump asserted below shows 2,000,000 as 2.000 ms, so the value is read as
                // nanoseconds.
                LoggerEngine.getInstance().getStatistics().incrementCounter("work", 2_000_000L);
                scope.writeMilestone("half");
            }

            assertTrue(log.contains("Rows statistics:\n    read: 12"));
            assertTrue(log.contains("Load started..."));
            assertTrue(log.contains("Load: half (Processing time: "));
            assertTrue(log.contains("Load finished in "));
            // The frame pushed by the scope is dumped on close with the scope's own counters.
            assertTrue(log.contains("Load statistics:") && log.contains("    work: 2.000 ms") && log.contains("    GENERAL: "));
        }
    }

    @Test
    void levelsMapToTheAgentLogLevelsAndErrorsKeepTheirThrowable() {
        try (AgentLogCapture log = new AgentLogCapture(Level.ALL)) {
            SubsystemLogger subsystem = new SubsystemLogger("LEVELS");
            IllegalStateException failure = new IllegalStateException("boom");
            subsystem.writeTrace("t");
            subsystem.writeDebug("d");
            subsystem.writeInfo(new StringBuilder("i"));
            subsystem.writeWarning("w");
            subsystem.writeError(failure, "e");
            subsystem.writeCriticalError(failure);

            List<LogRecord> records = log.of("LEVELS");
            // The expected order follows the call order. Agent-specific levels stand in where
            // java.util.logging has no matching one.
            assertEquals(List.of(SctLevel.TRACE, SctLevel.DEBUG, Level.INFO, Level.WARNING, SctLevel.ERROR, SctLevel.CRITICAL),
                    records.stream().map(LogRecord::getLevel).collect(Collectors.toList()));
            // Index 4 is the writeError call, whose message and exception must both survive.
            assertEquals("e", records.get(4).getMessage());
            assertSame(failure, records.get(4).getThrown());
        }
    }

    @Test
    void levelsBelowTheAgentLogLevelAreRefusedWithoutBuildingTheMessage() {
        try (AgentLogCapture log = new AgentLogCapture(Level.INFO)) {
            SubsystemLogger subsystem = new SubsystemLogger("QUIET");
            AtomicBoolean built = new AtomicBoolean();
            // The supplier sets the flag only if it runs, and with the log at INFO it must not
            // run.
            subsystem.writeTrace(() -> {
                built.set(true);
                return "costly";
            });
            subsystem.writeDebug("hidden");
            subsystem.writeWarning("shown");

            assertFalse(subsystem.accepts(MessageType.DEBUG));
            assertTrue(subsystem.accepts(MessageType.INFO));
            assertFalse(built.get());
            // Only the warning passes; the debug message and the trace supplier leave no record.
            assertEquals(List.of("shown"), log.of("QUIET").stream().map(LogRecord::getMessage).collect(Collectors.toList()));
        }
    }

    @Test
    void counterFramesCountSelfTimeAndPopOnlyPushedFrames() throws InterruptedException {
        try (AgentLogCapture log = new AgentLogCapture(Level.ALL)) {
            AsyncTimeCounterSet timers = new AsyncTimeCounterSet("Timers");
            timers.startCounter("outer");
            timers.startCounter("inner");
            Thread.sleep(30);
            timers.stopCounter("inner");
            timers.stopCounter("outer");
            // A third stop with no counter left running must log a failure rather than throw. The
            // expected message names the empty stack.
            timers.stopCounter("outer");
            timers.dump(MessageType.INFO);
            String dump = log.records.stream().map(LogRecord::getMessage).filter(m -> m.startsWith("Timers")).findFirst().orElseThrow();
            // The inner sleep is not counted again in outer's self time.
            double outerMillis = Double.parseDouble(dump.replaceAll("(?s).*outer: ([0-9.]+) ms.*", "$1"));
            // Outer's self time stays well below the 30 ms sleep, which inner already counted.
            assertTrue(outerMillis < 20, dump);
            assertTrue(log.contains("Time counter fail: stopCounter() called on 'outer' instead of '<empty>'."));

            MultiTimeCounterSet frames = new MultiTimeCounterSet("Root");
            frames.incrementCounter("a", 1_000_000L);
            frames.pushFrame("Inner");
            frames.incrementCounter("b", 1_000_000L);
            frames.popFrame(MessageType.INFO);
            // Only the Inner frame was pushed, so this second pop must neither remove nor dump
            // Root. Root shows up once, from the explicit dump call.
            frames.popFrame(MessageType.INFO);
            frames.dump(MessageType.INFO);
            // Inner comes first because the pop dumped it before dump() printed Root. Each frame
            // shows its 1,000,000 ns as 1.000 ms.
            assertEquals(List.of("Inner statistics:\n    b: 1.000 ms", "Root statistics:\n    a: 1.000 ms"),
                    log.records.stream().map(LogRecord::getMessage)
                            .filter(m -> m.startsWith("Inner") || m.startsWith("Root")).collect(Collectors.toList()));
        }
    }
}
