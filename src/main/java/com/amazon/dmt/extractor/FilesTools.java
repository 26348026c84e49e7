/*
 * Resolves one output folder from a root folder plus lower-cased, non-empty sub-folder names, and
 * provides file-system and stream helpers that all start from that folder. The constructor joins
 * and canonicalises the path once. Size totals, file listing, directory creation, file-path
 * building and recursive deletion then all work beneath the stored folder. The stream helpers wrap
 * a raw stream in an optional GZIP or BZIP2 codec and then in a buffered UTF-8 writer or reader
 * with 64 KiB buffers. Setup failures are logged through the LogWrapper; codec failures are logged
 * and then turned into a RuntimeException.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.CompressMethod;
import com.amazon.dmt.logs.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

final class FilesTools {
    private final LogWrapper logWrapper;
    private final String outFolder;
    /**
     * Holds the array exactly as passed in, without filtering or lower-casing, unlike the joined
     * outFolder.
     */
    private final String[] folders;

    /**
     * Only the sub-folder names are filtered and lower-cased, never rootFolder; for example
     * "/Data" with {"Out", "", null, "Tbl"} joins to "/Data/out/tbl" on a '/'-separator system.
     */
    FilesTools(LogWrapper logWrapper, String rootFolder, String... folders) {
        String folder = Stream.concat(
                        Stream.of(rootFolder),
                        Stream.of(folders)
                                .filter(string -> (string != null && !string.isEmpty()))
                                .map(String::toLowerCase))
                .collect(Collectors.joining(FileSystems.getDefault().getSeparator()));
        try {
            // Canonicalising removes "." and ".." segments and resolves links; if it throws, the
            // error is logged and the uncanonicalised joined string is kept.
            folder = Paths.get(folder).toFile().getCanonicalPath();
        } catch (IOException ex) {
            logWrapper.writeError(ex);
        }
        this.logWrapper = logWrapper;
        this.outFolder = folder;
        this.folders = folders;
    }

    String getOutFolder() {
        return this.outFolder;
    }

    String[] getFolders() {
        return this.folders;
    }

    /**
     * Appends extra lower-cased, non-empty names to the stored raw folders, so {"A"} plus ("B",
     * "") gives {"A", "b"}; with null or no arguments it returns the stored array itself rather
     * than a new one.
     */
    String[] newFolders(String... folders) {
        if (Objects.isNull(folders) || folders.length == 0)
            return getFolders();
        else
            return Stream.concat(
                            Stream.of(this.folders),
                            Stream.of(folders)
                                    .filter(string -> (string != null && !string.isEmpty()))
                                    .map(String::toLowerCase))
                    .toArray(String[]::new);
    }

    /**
     * Returns 0 when the walk fails, for example when outFolder does not exist, so 0 means either
     * empty or failed.
     */
    long getFilesSize() {
        try {
            Path path = Paths.get(this.outFolder);
            return getFilesSize(path);
        } catch (IOException ex) {
            logWrapper.writeError(ex);
            return 0L;
        }
    }

    long getFilesSize(Path path) throws IOException {
        // A one-element array is used because the anonymous visitor can only capture effectively
        // final locals, yet it must add to the running total.
        long[] result = new long[]{0L};
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Only non-directory entries reach visitFile, so the sizes of directory entries
                // themselves are never added.
                result[0] += Files.size(file);
                return super.visitFile(file, attrs);
            }
        });
        return result[0];
    }

    List<String> getListFiles() throws IOException {
        Path path = Paths.get(this.outFolder);
        return getListFiles(path);
    }

    /**
     * Not recursive: it returns the absolute paths of regular files directly inside the path and
     * skips sub-directories.
     */
    List<String> getListFiles(Path path) throws IOException {
        return Files.list(path).filter(filePath -> Files.isRegularFile(filePath))
                .map(file -> file.toAbsolutePath().toString())
                .collect(Collectors.toList());
    }


    /**
     * Joins the name segments with the platform separator and creates any missing levels; for
     * example outFolder "/o" with ("Tbl", "h") becomes "/o/tbl/h". The debug message is written
     * only when directories were actually created.
     */
    Path getPathDirectory(boolean isWriteToLog, String... folders) throws IOException {
        Path result = Paths.get(Stream.concat(Stream.of(this.outFolder),
                                Stream.of(folders).filter(s -> s != null && !s.isEmpty()).map(String::toLowerCase))
                .collect(Collectors.joining(FileSystems.getDefault().getSeparator())));

        if (!Files.exists(result)) {
            Files.createDirectories(result);
            if (isWriteToLog) {
                logWrapper.writeDebug("Create directories '%s'", result.toAbsolutePath().toString());
            }
        }

        return result;
    }

    /**
     * Puts only one separator after outFolder and none between the names, so the names form a
     * single file name: ("Part", ".CSV") under "/o" gives "/o/part.csv".
     */
    Path getPathFile(String... names) {
        Path result = Paths.get(Stream.concat(
                        Stream.of(this.outFolder, FileSystems.getDefault().getSeparator()),
                        Stream.of(names)
                                .filter(string -> (string != null && !string.isEmpty()))
                                .map(String::toLowerCase))
                .collect(Collectors.joining()));

        return result;
    }

    /**
     * Walks the tree depth-first and deletes every file whose absolute path is not an exact string
     * match in excludeFiles. Each directory is visited after its contents. With a null list every
     * directory is deleted, outFolder included. With a list, any directory that still holds
     * entries is left in place.
     */
    public void deleteDataFromFolders(List<String> excludeFiles) throws IOException {
        Path path = Paths.get(this.outFolder);
        if (Files.exists(path)) {
            final List<String> list = new ArrayList<>();
            try {
                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (Objects.nonNull(excludeFiles)) {
                            String fileName = file.toAbsolutePath().toString();
                            if (excludeFiles.contains(fileName)) {
                                return FileVisitResult.CONTINUE;
                            }
                        }
                        Files.delete(file);
                        // Collects the deleted paths only so that they can be reported in the
                        // debug log afterwards.
                        list.add(file.toString());
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        if (Objects.nonNull(excludeFiles)) {
                            // A directory still holding excluded files is kept.
                            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir)) {
                                // Returning on the first entry makes this loop a non-empty check;
                                // the try-with-resources still closes the directory stream on that
                                // return.
                                for (Path path : directoryStream) {
                                    return FileVisitResult.CONTINUE;
                                }
                            } catch (IOException ex) {
                                throw ex;
                            }
                        }
                        Files.delete(dir);
                        list.add(dir.toString());
                        return FileVisitResult.CONTINUE;
                    }
                });
            } finally {
                // Runs even when the walk throws partway, so the files that were deleted before
                // the failure are still logged.
                if (!list.isEmpty()) {
                    logWrapper.writeInfo("Cleaning up directories and files at %s", this.outFolder);
                    StringBuilder stringBuilder = new StringBuilder("The following objects were cleaned up :");
                    Consumer<String> consumer = string -> {
                        stringBuilder.append("\n");
                        stringBuilder.append(string);
                    };
                    list.stream().forEach(consumer);
                    stringBuilder.append("\n");
                    logWrapper.writeDebug(stringBuilder.toString());
                }
            }
        }
    }

    /**
     * Closes the writer before the raw stream so that buffered text and any compression trailer
     * reach the stream before it closes.
     */
    void closeFile(BufferedWriter bufferedWriter, OutputStream outputStream) throws IOException {
        if (bufferedWriter != null)
            bufferedWriter.close();
        if (outputStream != null)
            outputStream.close();
    }

    /**
     * NO_COMPRESSION hands back the same stream unwrapped; GZIP uses a 65536-byte deflate buffer.
     * An IOException from a codec constructor is logged, and control then reaches the same
     * RuntimeException as an unmatched value.
     */
    OutputStream createCompressionOutputStream(OutputStream outputStream, CompressMethod compressMethod) {
        try {
            switch (compressMethod) {
                case NO_COMPRESSION:
                    return outputStream;

                case GZIP:
                    return new GZIPOutputStream(outputStream, 65536);

                case BZIP2:
                    return new BZip2CompressorOutputStream(outputStream);
            }
        } catch (IOException e) {
            logWrapper.writeError(e);
        }
        throw new RuntimeException("Compression method " + compressMethod.toString() + " is not recognized.");
    }

    /**
     * Builds the chain raw stream, codec, BufferedOutputStream, UTF-8 writer, 64 KiB
     * BufferedWriter; closing the returned writer closes the whole chain, which is what completes
     * a GZIP or BZIP2 stream.
     */
    BufferedWriter getBufferedWriter(OutputStream outputStream, CompressMethod compressMethod) throws IOException {
        return new BufferedWriter(
                new OutputStreamWriter(
                        new BufferedOutputStream(
                                createCompressionOutputStream(outputStream, compressMethod)),
                        StandardCharsets.UTF_8),
                65536);
    }

    /**
     * Mirrors getBufferedWriter in reverse, so a file written with one method must be read back
     * with the same method.
     */
    BufferedReader getBufferedReader(InputStream inputStream, CompressMethod compressMethod) throws IOException {
        return new BufferedReader(
                new InputStreamReader(
                        new BufferedInputStream(
                                createCompressionInputStream(inputStream, compressMethod)),
                        StandardCharsets.UTF_8),
                65536);
    }

    /**
     * GZIPInputStream reads the header as soon as it is constructed, so input that is not gzip
     * fails here, where the error is logged and turned into a RuntimeException.
     */
    InputStream createCompressionInputStream(InputStream inputStream, CompressMethod compressMethod) {
        try {
            switch (compressMethod) {
                case NO_COMPRESSION:
                    return inputStream;

                case GZIP:
                    return new GZIPInputStream(inputStream);

                case BZIP2:
                    return new BZip2CompressorInputStream(inputStream);
            }
        } catch (IOException e) {
            logWrapper.writeError(e);
        }
        throw new RuntimeException("Compression method " + compressMethod.toString() + " is not recognized.");
    }

    @Deprecated
    void unzipFileForVerification(Path filepath, CompressMethod compressMethod) throws FileNotFoundException {
        if (compressMethod != CompressMethod.NO_COMPRESSION) {
            BufferedReader reader = null;
            InputStream inputStream = null;
            BufferedWriter writer = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(filepath.toFile());
                reader = getBufferedReader(inputStream, compressMethod);
                Path filepathZip = Paths.get(filepath.toAbsolutePath().toString().substring(0,
                        filepath.toAbsolutePath().toString().lastIndexOf(compressMethod.getFileExtension())) + "~");
                outputStream = new FileOutputStream(filepathZip.toFile());
                writer = getBufferedWriter(outputStream, compressMethod);
                String string = "";
                while ((string = reader.readLine()) != null) {
                    writer.write(string);
                    writer.newLine();
                }
                writer.flush();
            } catch (IOException e) {
                logWrapper.writeError(e);
            } finally {
                // The raw streams are closed only when their wrappers were created, reader side
                // before writer side, and each close failure is logged rather than thrown.
                if (reader != null) {
                    try {
                        reader.close();
                        inputStream.close();
                    } catch (IOException e) {
                        logWrapper.writeError(e);
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                        outputStream.close();
                    } catch (IOException e) {
                        logWrapper.writeError(e);
                    }
                }
            }
        }
    }

}
