/*
 * Static helper that creates a directory tree only when the path is absent.
 */
package com.amazon.sct.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CustomFileUtils {

    private CustomFileUtils() {
    }

    /**
     * Creates the directory, with any missing parents, if it does not exist yet.
     */
    public static void checkAndCreateDir(Path dir) throws IOException {
        // A path that exists as a regular file also counts as present, so nothing is created for
        // it.
        if (Files.notExists(dir)) {
            Files.createDirectories(dir);
        }
    }
}
