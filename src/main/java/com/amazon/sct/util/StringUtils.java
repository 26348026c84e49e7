/*
 * Static helpers: a null-or-empty check and a capitalization helper.
 */
package com.amazon.sct.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns the argument, or throws IllegalArgumentException when it is null or empty.
     */
    public static String requireNonEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Value must not be null or empty.");
        }
        return value;
    }

    /**
     * Upper-cases the first character, so "name" becomes "Name".
     */
    public static String capitalize(String value) {
        // Delegates to commons-lang3, which returns null for null and leaves the rest of the
        // string unchanged, so "aBC" gives "ABC".
        return org.apache.commons.lang3.StringUtils.capitalize(value);
    }
}
