package com.amazon.diagnostics.memory;

/**
 * The enum represents JVM memory state for internal tasks and logging
 */
public enum MemoryState {
    /**
     * The state means free memory is plenty
     */
    NORMAL_MEMORY,

    /**
     * The state means free memory is about to run low,
     * and the memory collector will try to release memory soon,
     * caller should not allocate large block of memory if possible.
     */
    MEMORY_THRESHOLD_REACHED,

    /**
     * The state means free memory is low, OOM error is likely to happen.
     * Mission-Critical function should keep running, but low priority tasks
     * should be deferred and try to release memory.
     */
    LOW_MEMORY
}
