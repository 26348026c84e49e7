/*
 * Keeps a named set of long counters in a concurrent map, each created at zero on its first
 * increment. Increments add atomically to that counter's AtomicLong, and reset drops every entry.
 * dump logs the toString text, in which formatValue renders each value, so subclasses such as the
 * time counter set can change the display.
 */
package com.amazon.diagnostics.statistics;

import com.amazon.diagnostics.logger.Logger;
import com.amazon.diagnostics.logger.MessageType;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generic implementation of counter set.
 * <p>
 * This class is thread-safe in case if {@link #getCounter} and
 * {@link #incrementCounter} doesn't throw exceptions.
 */
public class AsyncCounterSet implements CounterSet {
    private String name;
    private final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public AsyncCounterSet(String name) {
        this.name = Objects.requireNonNull(name);
    }

    @Override
    public void incrementCounter(String counterName, long incrementValue) {
        // computeIfAbsent creates the counter atomically, so two threads that increment a new name
        // at once share one AtomicLong.
        AtomicLong counter = getCounter(counterName);
        counter.addAndGet(incrementValue);
    }

    @Override
    public void dump(MessageType messageLevel) {
        // Builds the text only when the logger accepts this level.
        if (Logger.GENERAL.accepts(messageLevel)) {
            Logger.GENERAL.write(messageLevel, this.toString());
        }
    }

    @Override
    public void reset() {
        // Removes the entries rather than zeroing them, so toString lists only the counters
        // incremented after the reset.
        counters.clear();
    }

    protected AtomicLong getCounter(String name) {
        return counters.computeIfAbsent(name, key -> new AtomicLong());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name).append(" statistics:");
        for (Map.Entry<String, AtomicLong> counter : counters.entrySet()) {
            // Counters appear in the map's iteration order, which is not their creation order.
            builder.append("\n    ").append(counter.getKey()).append(": ").append(formatValue(counter.getValue().get()));
        }
        return builder.toString();
    }

    protected String formatValue(long value) {
        return Long.toString(value);
    }
}
