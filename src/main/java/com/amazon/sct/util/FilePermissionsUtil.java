/*
 * Makes sure a path exists and narrows its permissions to the user running the JVM, then lets
 * callers check that state. createFileOrUpdatePermissions first creates a missing path through
 * tryCreatePath. On Windows it then replaces the ACL with ALLOW entries for that user and SYSTEM,
 * and on MacOS or Linux it sets owner-only POSIX bits. fileHasOnlyOwnerPermissions checks files
 * against the same constants, so the create and check sides agree only while both use them.
 */
package com.amazon.sct.util;

import com.sun.security.auth.module.NTSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class FilePermissionsUtil {


    /**
     * Owner read and write only, mode 0600; the check also accepts any subset of it.
     */
    private static final Set<PosixFilePermission> POSIX_FILE_OWNER_PERMISSIONS = Set.of(
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_READ
    );

    /**
     * Adds owner execute, mode 0700, since a directory needs execute to be entered.
     */
    private static final Set<PosixFilePermission> POSIX_DIR_OWNER_PERMISSIONS = Set.of(
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_EXECUTE
    );

    /**
     * Granted to both ACL principals. The check compares entry permissions to this set for exact
     * equality, so editing it makes ACLs written with the old set fail.
     */
    private static final Set<AclEntryPermission> ACL_PERMISSIONS = Set.of(
        AclEntryPermission.READ_DATA,
        AclEntryPermission.APPEND_DATA,
        AclEntryPermission.READ_ATTRIBUTES,
        AclEntryPermission.WRITE_ATTRIBUTES,
        AclEntryPermission.READ_ACL,
        AclEntryPermission.WRITE_DATA,
        AclEntryPermission.WRITE_NAMED_ATTRS,
        AclEntryPermission.READ_NAMED_ATTRS,
        AclEntryPermission.DELETE,
        AclEntryPermission.SYNCHRONIZE,
        AclEntryPermission.WRITE_OWNER
    );

    private FilePermissionsUtil() {
    }

    public static void createFileOrUpdatePermissions(final Path filePath) throws IOException {
        tryCreatePath(filePath);

        switch (OSType.getOS_Type()) {
            case Windows -> {
                final String userName = (new NTSystem()).getName();
                // When running as SYSTEM, nothing is changed beyond creating the path.
                if (userName.equals("SYSTEM")) return;

                final UserPrincipal userPrincipal = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(userName);
                final AclFileAttributeView acl = Files.getFileAttributeView(filePath, AclFileAttributeView.class);
                final AclEntry aclEntry = AclEntry.newBuilder()
                    .setPrincipal(userPrincipal)
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(ACL_PERMISSIONS)
                    .build();

                final UserPrincipal systemUserPrincipal = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("SYSTEM");
                final AclEntry aclEntrySystem = AclEntry.newBuilder()
                    .setPrincipal(systemUserPrincipal)
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(ACL_PERMISSIONS)
                    .build();

                final List<AclEntry> aclEntries = new ArrayList<>();
                aclEntries.add(aclEntry);
                aclEntries.add(aclEntrySystem);

                // setAcl replaces the whole ACL, so entries for other users or groups are removed
                // and only these two remain, user first.
                acl.setAcl(aclEntries);
            }
            case MacOS, Linux -> {
                final PosixFileAttributeView posix = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
                // Directories get 0700 and files 0600; any group or other bits set before are
                // cleared.
                posix.setPermissions(Files.isDirectory(filePath)?FilePermissionsUtil.POSIX_DIR_OWNER_PERMISSIONS: FilePermissionsUtil.POSIX_FILE_OWNER_PERMISSIONS);
            }
        }
    }

    public static void createFileOrUpdatePermissions(final String filePath) throws IOException {
        createFileOrUpdatePermissions(Path.of(filePath));
    }

    public static void createFileOrUpdatePermissions(final File file) throws IOException {
        createFileOrUpdatePermissions(file.toPath());
    }

    /**
     * Returns true for a null, missing or directory file, so only existing non-directory files are
     * checked.
     */
    public static boolean fileHasOnlyOwnerPermissions(final File file) throws IOException {
        if (Objects.isNull(file) || !file.exists() || file.isDirectory()) {
            return true;
        }

        final Path filePath = file.toPath();

        switch (OSType.getOS_Type()) {
            case Windows -> {
                final AclFileAttributeView acl = Files.getFileAttributeView(filePath, AclFileAttributeView.class);
                final String userName = (new NTSystem()).getName();
                if (userName.equals("SYSTEM")) return true;

                final UserPrincipal userPrincipal = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(userName);
                final UserPrincipal systemUserPrincipal = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("SYSTEM");
                for (final AclEntry aclEntry : acl.getAcl()) {
                    // Each entry must name the user or SYSTEM and carry exactly ACL_PERMISSIONS.
                    // The entry type is not compared, and an empty ACL passes.
                    if ((userPrincipal.equals(aclEntry.principal()) && ACL_PERMISSIONS.equals(aclEntry.permissions())) ||
                        (systemUserPrincipal.equals(aclEntry.principal()) && ACL_PERMISSIONS.equals(aclEntry.permissions()))) continue;

                    return false;
                }

                return true;
            }

            case MacOS, Linux -> {
                final PosixFileAttributeView posix = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
                final Set<PosixFilePermission> permissions = posix.readAttributes().permissions();

                // Subset test: 0600 and 0400 pass, while 0644 fails because GROUP_READ and
                // OTHERS_READ lie outside the set.
                return POSIX_FILE_OWNER_PERMISSIONS.containsAll(permissions);
            }
        }

        // Reached only for an OS value that no case handles, which counts as not owner-only.
        return false;
    }

    /**
     * Creates the path only when it is missing: a name without an extension as a directory, any
     * other as a file. Parent directories are not created, so a missing parent makes creation throw.
     */
    private static void tryCreatePath(final Path filePath) throws IOException {
        // Files.notExists is false when existence cannot be determined, so nothing is created
        // then; an existing path keeps its type whatever its name.
        if (Files.notExists(filePath)) {
            if (!filePath.getFileName().toString().contains(".")) Files.createDirectory(filePath);
            else Files.createFile(filePath);
        }
    }

}
