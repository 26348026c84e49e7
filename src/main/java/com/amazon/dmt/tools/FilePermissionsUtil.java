/*
 * Makes sure a path exists, then narrows its access to the account running the process.
 * tryCreatePath runs first, so the permission step always sees an existing file or directory. On
 * Windows the ACL is replaced with two allow entries, one for the current account and one for
 * SYSTEM, both granting ACL_PERMISSIONS. On macOS and Linux the POSIX permissions are set to the
 * directory or file set. When running as SYSTEM, or for an OS type the switch does not match, the
 * path is only created.
 */
package com.amazon.dmt.tools;

import com.amazon.sct.util.OSType;
import com.sun.security.auth.module.NTSystem;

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
import java.util.Set;

/**
 * The FilePermissionsUtil util to set/update permissions to directory/file
 *
 */
public final class FilePermissionsUtil {

    /**
     * Files get owner read and write plus group read, with no execute bit, which is rw-r-----
     * (640).
     */
    private static final Set<PosixFilePermission> POSIX_FILE_OWNER_PERMISSIONS = Set.of(
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ);

    /**
     * Directories get owner read, write and execute, which is rwx------ (700); execute is what
     * allows entering the directory and reaching its entries.
     */
    private static final Set<PosixFilePermission> POSIX_DIR_OWNER_PERMISSIONS = Set.of(
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_EXECUTE);

    /**
     * Shared by both ACL entries; it leaves out EXECUTE and WRITE_ACL.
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
        //Util class should be hidden
    }

    /**
     * To prepare updated permissions or update existing
     *
     * @param filePath Path to file or directory
     * @throws IOException if can't create/update file/folder
     */
    public static void createFileOrUpdatePermissions(final Path filePath) throws IOException {
        tryCreatePath(filePath);
        switch (OSType.getOS_Type()) {
            case Windows:
                final String userName = new NTSystem().getName();
                // Returns early when the process runs as SYSTEM, leaving the existing ACL on the
                // path unchanged.
                if (userName.equals("SYSTEM")){
                    return;
                }
                UserPrincipal userPrincipal = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(userName);
                AclFileAttributeView acl = Files.getFileAttributeView(filePath, AclFileAttributeView.class);
                AclEntry aclEntry = AclEntry.newBuilder()
                        .setPrincipal(userPrincipal)
                        .setType(AclEntryType.ALLOW)
                        .setPermissions(ACL_PERMISSIONS)
                        .build();
                UserPrincipal systemUserPrincipal = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("SYSTEM");
                AclEntry aclEntrySystem = AclEntry.newBuilder()
                        .setPrincipal(systemUserPrincipal)
                        .setType(AclEntryType.ALLOW)
                        .setPermissions(ACL_PERMISSIONS)
                        .build();
                List<AclEntry> aclEntries = new ArrayList<>();
                aclEntries.add(aclEntry);
                aclEntries.add(aclEntrySystem);
                // setAcl replaces the whole list, so any other principals that had entries on the
                // path lose them; only these two principals keep access.
                acl.setAcl(aclEntries);
                return;
            case MacOS:
            case Linux:
                PosixFileAttributeView posix = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
                // isDirectory is checked after tryCreatePath, so a directory created just above
                // gets the directory set.
                posix.setPermissions(Files.isDirectory(filePath)? POSIX_DIR_OWNER_PERMISSIONS : POSIX_FILE_OWNER_PERMISSIONS);
                return;
        }
    }

    /**
     * To create file/folder if it not exits yet
     *
     * @param filePath Path to file or directory
     */
    private static void tryCreatePath(final Path filePath) throws IOException {
        // An existing path is left untouched. createFile needs the parent directory to exist
        // already. A missing path is a directory when its name has no extension.
        if (Files.notExists(filePath)){
            // For example "logs" becomes a directory and "app.log" an empty file; "v1.2" is also
            // treated as a file because it contains a dot.
            if (!filePath.getFileName().toString().contains(".")){
                Files.createDirectories(filePath);
            } else {
                Files.createFile(filePath);
            }
        }
    }
}
