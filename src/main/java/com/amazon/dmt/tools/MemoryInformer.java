/*
 * Immutable heap snapshot read from Runtime once, in the constructor. Later calls return those
 * numbers, not current ones.
 */
package com.amazon.dmt.tools;

/**
 * A snapshot of the heap of this JVM taken when the instance is created.
 */
public final class MemoryInformer {

    private static final long MB = 1024L * 1024L;

    private final long used;
    private final long free;
    private final long total;
    private final long max;

    public MemoryInformer() {
        Runtime runtime = Runtime.getRuntime();
        this.total = runtime.totalMemory();
        this.free = runtime.freeMemory();
        this.max = runtime.maxMemory();
        // Used memory is derived from the two readings taken above. For example, total 512 MB and
        // free 200 MB give used 312 MB.
        this.used = total - free;
    }

    public long getUsed() {
        return used;
    }

    public long getMax() {
        return max;
    }

    @Override
    public String toString() {
        // Integer division truncates each value, so 1.9 MB prints as 1 MB.
        return String.format("Memory: used = %d MB, free = %d MB, total = %d MB, max = %d MB",
                used / MB, free / MB, total / MB, max / MB);
    }
}
