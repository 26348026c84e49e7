/*
 * Checks, on a POSIX file system, three things about FilePermissionsUtil. Missing folders and
 * files must be created with owner-only rights. Its owner-only test must refuse any group, other
 * or execute bit. An existing file with too few rights must be reset to rw-------.
 */
package com.amazon.sct.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePermissionsUtilTest {

    @TempDir
    Path dir;

    @Test
    void missingFilesAndFoldersAreCreatedForTheOwnerOnly() throws IOException {
        Path folder = dir.resolve("stores");
        Path file = folder.resolve("store.jks");

        // Both overloads are covered: the Path one for the folder and the String one for the file
        // inside it.
        FilePermissionsUtil.createFileOrUpdatePermissions(folder);
        FilePermissionsUtil.createFileOrUpdatePermissions(file.toString());

        assertTrue(Files.isDirectory(folder));
        assertEquals("rwx------", perms(folder));
        assertTrue(Files.isRegularFile(file));
        assertEquals("rw-------", perms(file));
        assertTrue(FilePermissionsUtil.fileHasOnlyOwnerPermissions(file.toFile()));
    }

    @Test
    void onlyOwnerReadAndWritePassTheOwnerOnlyCheck() throws IOException {
        Path file = Files.createFile(dir.resolve("seed.dat"));
        // Each refused set has a bit beyond owner read and write: group read, owner execute, or
        // read and write for group and other.
        String[] refused = {"rw-r-----", "rwx------", "rw-rw-rw-"};
        for (String perms : refused) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(perms));
            assertFalse(FilePermissionsUtil.fileHasOnlyOwnerPermissions(file.toFile()), perms);
        }
        // Owner read alone still passes, so the check looks for extra bits, not for write being
        // present.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("r--------"));
        assertTrue(FilePermissionsUtil.fileHasOnlyOwnerPermissions(file.toFile()));

        // The File overload on an existing r-------- file must raise it to rw-------.
        FilePermissionsUtil.createFileOrUpdatePermissions(file.toFile());
        assertEquals("rw-------", perms(file));
    }

    private static String perms(Path path) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }
}
