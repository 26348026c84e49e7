/*
 * Adds five custom levels alongside the standard java.util.logging ones and finds any listed level
 * by exact name or integer value, returning null instead of throwing when nothing matches.
 */
package com.amazon.dmt.logs;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * Extended Level of java.util.logging with lookup of the known levels.
 */
public final class SctLevel extends Level {
    /**
     * One above ALL, so only handlers set to ALL or TRACE let TRACE records through.
     */
    public static final Level TRACE = new SctLevel("TRACE", Level.ALL.intValue() + 1);
    /**
     * 501 sits between FINE (500) and CONFIG (700), so a handler at FINE or lower passes DEBUG.
     */
    public static final Level DEBUG = new SctLevel("DEBUG", Level.FINE.intValue() + 1);
    public static final Level ERROR = new SctLevel("ERROR", Level.SEVERE.intValue() + 1);
    /**
     * CRITICAL is 2000 and MANDATORY is 3000, both above SEVERE at 1000 and ERROR at 1001.
     */
    public static final Level CRITICAL = new SctLevel("CRITICAL", Level.SEVERE.intValue() * 2);
    public static final Level MANDATORY = new SctLevel("MANDATORY", SctLevel.SEVERE.intValue() * 3);

    private static List<Level> knownLevel = Arrays.asList(
            TRACE,
            DEBUG,
            ERROR,
            CRITICAL,
            MANDATORY,
            Level.OFF,
            Level.SEVERE,
            Level.WARNING,
            Level.INFO,
            Level.CONFIG,
            Level.FINE,
            Level.FINER,
            Level.FINEST,
            Level.ALL
    );

    protected SctLevel(String name, int value) {
        super(name, value);
    }

    protected SctLevel(String name, int value, String resourceBundleName) {
        super(name, value, resourceBundleName);
    }

    /**
     * The name match is exact and case-sensitive: "INFO" gives Level.INFO, but "info" gives null.
     */
    public synchronized static Level parse(String name) {
        return knownLevel.stream().filter(sctLevel -> sctLevel.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * getLevel(501) returns DEBUG, while an unlisted value such as 600 returns null.
     */
    public static Level getLevel(int value) {
        return knownLevel.stream().filter(sctLevel -> sctLevel.intValue() == value).findFirst().orElse(null);
    }
}
