/*
 * Reads the memory informer's free-heap threshold and check period from system properties on every
 * call, so a changed property takes effect on the next call.
 */
package com.amazon.diagnostics.util;

/**
 * Memory check settings of the memory state informer, read from system properties with defaults.
 */
public final class LoggerUtils {

    private static final int DEFAULT_REMAIN_MEMORY_PERCENT = 10;
    private static final long DEFAULT_MEMORY_CHECK_PERIOD_MILLIS = 5000L;

    private LoggerUtils() {
    }

    /**
     * Below this share of the maximum heap still free, memory counts as over the threshold.
     */
    public static int getRemainMemoryPercent() {
        // Integer.getInteger gives the default when the property is missing or not a valid number.
        return Integer.getInteger("memory.remain.percent", DEFAULT_REMAIN_MEMORY_PERCENT);
    }

    public static long getMemoryCheckPeriodMillis() {
        // Same rule for a long; the value is in milliseconds.
        return Long.getLong("memory.check.period.millis", DEFAULT_MEMORY_CHECK_PERIOD_MILLIS);
    }
}
