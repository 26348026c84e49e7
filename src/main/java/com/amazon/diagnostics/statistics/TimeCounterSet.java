package com.amazon.diagnostics.statistics;

/**
 * This holds set of named counters with time values.
 * Each counter can be started/stopped, allowing performance time axis calculus.
 * Values incremented at call to stopCounter().
 */
public interface TimeCounterSet extends CounterSet {
    /**
     * Start the counter.
     * @param name name of the counter.
     */
    void startCounter(String name);

    /**
     * Stop the counter.
     * @param name name of the counter.
     */
    void stopCounter(String name);

    /**
     * Increments or decrement specified counter with specified value.
     * If specified counter doesn't exist, new one created with value equal 0.
     *
     * @param counterName name of the counter.
     * @param incrementValue counter increment value.
     */
    @Override
    void incrementCounter(String counterName, long incrementValue);
}
