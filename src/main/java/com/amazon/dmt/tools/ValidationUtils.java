package com.amazon.dmt.tools;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ValidationUtils {
    private ValidationUtils()
    { }

    /**
     * validation of existence of file
     *
     * @param pathToFile path to the file
     * @return true if the file exists
     */
    public static  boolean isSpecifiedFileExists(String pathToFile) {
        // Any failure, including a malformed path string, yields false instead of an exception.
        try {
            Path path = Paths.get(pathToFile);
            boolean rez = Files.exists(path);
            if (!rez) { // if file name case different from system file name, exists() return false
                // Falls back to listing the parent folder and comparing entries with Path.equals,
                // which follows the file system's case rules. A path with no parent skips the
                // fallback.
                Path parent = path.getParent();
                if (parent != null) {
                    if (Files.exists(parent)) {
                        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parent)) {
                            for (Path entry : ds) {
                                if (entry.equals(path)) {
                                    rez = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return rez;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * validation of permissions of file
     *
     * @param pathToFile path to the file
     * @return true if the file is readable
     */
    public static boolean checkFilePermission(String pathToFile) {
        try {
            Path path = Paths.get(pathToFile);
            // Checks readability only, not whether the path is a file or a directory.
            return Files.isReadable(path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * validation that the path is a regular file
     *
     * @param pathToFile path to the file
     * @return true if the path is a regular file
     */
    public static boolean isRegularFile(String pathToFile) {
        try {
            Path path = Paths.get(pathToFile);
            return Files.isRegularFile(path);
        } catch (Exception e) {
            return false;
        }
    }
}
