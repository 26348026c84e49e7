/*
 * Keeps global fetch size bounds in static fields set by initialize, and scales a task's current
 * fetch size by the memory consumption level, clamped to those bounds.
 */
package com.amazon.dmt.extractor;

/**
 * Fetch size bounds shared by all extracting tasks, and the next fetch size for a memory
 * consumption level: it grows while memory is free and shrinks when it runs short.
 */
public final class FetchSizeBalancer {

    /**
     * Volatile, so values set by initialize on one thread are seen by tasks on others; before
     * initialize all three are 0 and every result clamps to 0.
     */
    private static volatile int minFetchSize;
    private static volatile int maxFetchSize;
    private static volatile int startFetchSize;

    private FetchSizeBalancer() {
    }

    public static void initialize(int min, int max, int start) {
        minFetchSize = min;
        maxFetchSize = max;
        startFetchSize = start;
    }

    public static int getStartFetchSize() {
        return startFetchSize;
    }

    /**
     * LOWEST doubles the fetch size, LOW grows it by half, MEDIUM by a quarter, HIGH halves it; NORMAL
     * keeps it. The result stays within the bounds.
     */
    static int calculate(int current, MemoryBalancer.ConsumptionLevel level) {
        long result;
        switch (level) {
            case LOWEST:
                // Long arithmetic keeps doubling from overflowing before the clamp; for example,
                // 1000 at LOWEST is 2000, cut to 1600 when that is the maximum.
                result = current * 2L;
                break;
            case LOW:
                result = current + current / 2L;
                break;
            case MEDIUM:
                result = current + current / 4L;
                break;
            case HIGH:
                result = current / 2L;
                break;
            default:
                result = current;
        }
        // If the bounds cross, min wins, since it is applied last.
        return (int) Math.max(minFetchSize, Math.min(maxFetchSize, result));
    }
}
