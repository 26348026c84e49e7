/*
 * Static formatters that turn nanoseconds and byte counts into short strings. Locale.ROOT keeps
 * the decimal separator a dot.
 */
package com.amazon.sct.util;

import java.util.Locale;

/**
 * Formats times and memory sizes for log messages.
 */
public final class FormatUtils {

    private static final double NANOS_PER_MILLISECOND = 1_000_000.0;
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;
    private static final String[] MEMORY_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FormatUtils() {
    }

    /**
     * Below one second the time is shown in milliseconds, for example "12.345 ms"; otherwise in
     * seconds, for example "1.500 s".
     */
    public static String nanosToString(long nanos) {
        // Math.abs lets negative durations pick the same unit as positive ones, so -2,000,000 ns
        // gives -2.000 ms.
        if (Math.abs(nanos) < NANOS_PER_SECOND) {
            return String.format(Locale.ROOT, "%.3f ms", nanos / NANOS_PER_MILLISECOND);
        }
        return String.format(Locale.ROOT, "%.3f s", nanos / NANOS_PER_SECOND);
    }

    /**
     * The largest binary unit that keeps a whole number of at least 1, for example 5 MB for
     * 5,242,880 bytes; the value is truncated.
     */
    public static String memoryToString(long bytes) {
        long value = bytes;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or the largest unit is reached. For
        // example, 5,242,880 becomes 5,120 KB and then 5 MB. Beyond TB the number simply keeps
        // growing.
        while (Math.abs(value) >= 1024 && unit < MEMORY_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return value + " " + MEMORY_UNITS[unit];
    }

    /**
     * A signed difference: "+5 MB" when memory grew, "-5 MB" when it was freed.
     */
    public static String memoryDiffToString(long bytes) {
        // Zero counts as growth and prints as +0 B.
        return (bytes < 0 ? "-" : "+") + memoryToString(Math.abs(bytes));
    }
}
