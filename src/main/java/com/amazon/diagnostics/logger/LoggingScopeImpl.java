/*
 * Times a named piece of work and tracks the memory used during it. The constructor records the
 * start time, pushes a statistics frame when asked, starts the subsystem's counter, takes a memory
 * sample, registers as a memory listener and logs "started". Close reverses these steps: it
 * unregisters, logs elapsed time with last, min and max memory, stops the counter and pops the
 * frame. Each memory event takes a new sample. Close must run to balance the counter start and any
 * frame push.
 */
package com.amazon.diagnostics.logger;

import com.amazon.diagnostics.memory.MemoryState;
import com.amazon.diagnostics.memory.MemoryStateInformer;
import com.amazon.diagnostics.memory.MemoryStateListener;
import com.amazon.diagnostics.statistics.MultiTimeCounterSet;
import com.amazon.sct.util.FormatUtils;
import com.amazon.sct.util.StringUtils;

import java.util.Objects;

/** 
 * <p>Provides functionality of the logging scope to {@link LoggerEngine}.
 */
public final class LoggingScopeImpl implements MemoryStateListener, LoggingScope {
    private static final double NANOSECONDS_PER_SECOND = 1_000_000_000.0;

    private final SubsystemLogger logger;
    private final MessageType level;
    private final boolean statisticsFrame;
    private final String scopeName;
    private final long startNanoTime;
    /**
     * Starts at Long.MAX_VALUE so the first sample always replaces it.
     */
    private long minMemory = Long.MAX_VALUE;
    private long maxMemory = 0;
    private long lastMemory = 0;

    LoggingScopeImpl(SubsystemLogger logger, MessageType level, String scopeName, boolean statisticsFrame) {
        this.logger = Objects.requireNonNull(logger);
        this.level = Objects.requireNonNull(level);
        this.scopeName = StringUtils.requireNonEmpty(scopeName);
        this.statisticsFrame = statisticsFrame;
        startNanoTime = System.nanoTime();
        MultiTimeCounterSet statistics = LoggerEngine.getInstance().getStatistics();
        if (statisticsFrame) {
            statistics.pushFrame(scopeName);
        }
        statistics.startCounter(logger.getName());
        // The event argument is ignored and used memory is read directly, so this first sample
        // gives min, max and last real values even if no memory event ever arrives.
        onMemoryEvent(null);
        MemoryStateInformer.getInstance().addListener(this);
        
        logger.write(level, "%s started...", scopeName);
    }
    
    @Override
    public void write(MessageType level, String format, Object... args) {
        logger.write(level, format, args);
    }
    
    @Override
    public void write(String format, Object... args) {
        logger.write(level, format, args);
    }
    
    @Override
    public void writeMilestone(String message) {
        logger.write(
            level,
            "%s: %s (Processing time: %s, memory consumption: %s)...", 
            scopeName,
            message,
            FormatUtils.nanosToString(nanosSpent()),
            FormatUtils.memoryToString(lastMemory));
    }
    
    public long nanosSpent() {
        return System.nanoTime() - startNanoTime;
    }
    
    public double secondsSpent() {
        // For example, 1,500,000,000 elapsed nanoseconds gives 1.5 seconds.
        return (System.nanoTime() - startNanoTime) / NANOSECONDS_PER_SECOND;
    }
    
    @Override
    public void close() {
        // Unregistering first stops further samples, so the memory values printed below are no
        // longer updated.
        MemoryStateInformer.getInstance().removeListener(this);
        long nanosSpent = nanosSpent();
        logger.write(
            level,
            "%s finished in %s with memory consumption of %s (%s .. %s).", 
            scopeName,
            FormatUtils.nanosToString(nanosSpent),
            FormatUtils.memoryToString(lastMemory),
            FormatUtils.memoryToString(minMemory),
            FormatUtils.memoryToString(maxMemory));
        MultiTimeCounterSet statistics = LoggerEngine.getInstance().getStatistics();
        statistics.stopCounter(logger.getName());
        // Pops only when the constructor pushed a frame, keeping the frame stack balanced.
        if (statisticsFrame) {
            statistics.popFrame(level);
        }
    }

    @Override
    public void onMemoryEvent(MemoryState event) {
        long usedMemory = MemoryStateInformer.getInstance().usedMemory();
        lastMemory = usedMemory;
        // For samples 300, 200 and 500, min ends at 200, max at 500 and last at 500.
        if (usedMemory < minMemory) {
            minMemory = usedMemory;
        }
        if (usedMemory > maxMemory) {
            maxMemory = usedMemory;
        }
    }
}
