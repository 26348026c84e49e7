/*
 * Writes a directory tree or a single stream into a ZipOutputStream that the caller opens and
 * finishes. The public directory method checks its argument, then a private recursive walk builds
 * each entry name from the chain of folder names joined by forward slashes, and hands each regular
 * file to the stream method.
 */
package com.amazon.sct.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    private static final String FILE_SEPARATOR = "/";

    private ZipUtils() {}

    public static void addDirToZip(final ZipOutputStream zos, final File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new RuntimeException(String.format("Incorrect folder path: %s.", dir));
        }
        addDirToZip(zos, dir, "");
    }

    private static void addDirToZip(final ZipOutputStream zos, final File srcFile, final String prefix)
        throws IOException {
        final File[] files = srcFile.listFiles();
        // listFiles returns null when the folder cannot be listed, so that folder is skipped
        // silently.
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // Entry names start with the top folder's own name, so "out" holding "a.txt" and
                // "sub/b.txt" yields "out/a.txt" and "out/sub/b.txt". Empty folders get no entry.
                addDirToZip(zos, files[i], prefix + srcFile.getName() + FILE_SEPARATOR);
            } else {
                try (FileInputStream fis = new FileInputStream(files[i])) {
                    addStreamToZip(zos, fis, prefix + srcFile.getName() + FILE_SEPARATOR + files[i].getName());
                }
            }
        }
    }

    public static void addStreamToZip(final ZipOutputStream zos, final InputStream stream, final String entryName) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 at end of stream, which ends the loop.
        while ((count = stream.read(buffer)) > 0) {
            zos.write(buffer, 0, count);
        }
        zos.closeEntry();
    }


}
