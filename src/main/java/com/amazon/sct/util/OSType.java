/*
 * Enum of four platform kinds. Its static lookup checks the lower-cased os.name property for
 * substrings in a fixed order.
 */
package com.amazon.sct.util;

import java.util.Locale;

/**
 * The operating system this JVM runs on, detected from the {@code os.name} property.
 */
public enum OSType {
    Windows,
    MacOS,
    Linux,
    Other;

    public static OSType getOS_Type() {
        // A missing property becomes an empty string, which matches nothing and yields Other.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            return Windows;
        } else if (osName.contains("mac") || osName.contains("darwin")) {
            return MacOS;
        } else if (osName.contains("linux")) {
            return Linux;
        }
        return Other;
    }
}
