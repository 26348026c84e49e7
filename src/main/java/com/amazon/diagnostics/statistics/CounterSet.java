package com.amazon.diagnostics.statistics;

/**
 * This holds set of named counters with long values.
 */
public interface CounterSet extends Statistics {
    /**
     * Increments or decrements specified counter with specified value.
     * If specified counter doesn't exist, new one created with value equal 0.
     *
     * @param counterName    name of the counter.
     * @param incrementValue counter increment value.
     */
    void incrementCounter(String counterName, long incrementValue);

    /**
     * Resets all counter values to 0. All created counters removed.
     */
    void reset();
}
