/*
 * Writes large-object column values to files and returns, for each value, the folders, file name
 * and byte count to store in its place. setUniqueColumns picks the mode: with no key columns each
 * LOB gets a random name and, after setProcessFilesResume, that name is appended to a per-column
 * resume file. With key columns the name comes from a hash index keyed by the row's key values, so
 * the same key values map back to a name already recorded. Copies land in an extract folder and
 * are then atomically moved to an upload folder. Resume writers live in mapFiles until
 * closeFilesResume or deleteFilesResume.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.DigestTools;
import com.amazon.dmt.tools.FileUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class LOBHelper {
    /**
     * Digest used both for the per-value subfolder names and for the index file name in the hash
     * folder.
     */
    private static final String DIGEST_ALGORITHM = "MD5";
    /**
     * Shared result for a null LOB value: no folders, an empty file name and size 0.
     */
    private static final LOBProperty NULL_LOBPROPERTY = new LOBProperty(null, "", 0);
    /**
     * Highest numeric suffix tried for index files whose key hash is already taken by other key
     * values; with 100, names run from the bare hash through hash.100.
     */
    private static final int MAX_COLLISION = 100;

    private final LogWrapper logWrapper;
    private final String messagePrefix;
    private final FilesTools filesTools;
    /**
     * Set per vendor in the constructor; when true and key columns are used, the key columns are
     * read from the row before the LOB value is fetched instead of after it.
     */
    private final boolean getUniqueValuesBeforeGetValue;
    private String[] uniqueColumns;
    /**
     * True when no key columns are set, which chooses random names plus resume-file tracking over
     * hash-index naming; false until setUniqueColumns is called.
     */
    private boolean synchronously;
    /**
     * Resume writers by column index; stays null until setProcessFilesResume, so no names are
     * recorded before that call.
     */
    private Map<Integer, FileBuffered> mapFiles;


    LOBHelper(LogWrapper logWrapper, String messagePrefix, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest) {
        this.logWrapper = logWrapper;
        this.messagePrefix = messagePrefix;
        this.filesTools = LOBUtils.createFilesTools(logWrapper, extractingRequest);
        // Only two vendors set the flag, and any vendor value not listed makes construction fail.
        switch(vendorExtractor.getVendor()) {
            case ORACLE:
                this.getUniqueValuesBeforeGetValue = false;
                break;
            case TERADATA:
                this.getUniqueValuesBeforeGetValue = false;
                break;
            case SQLSERVER:
                this.getUniqueValuesBeforeGetValue = true;
                break;
            case GREENPLUM:
                this.getUniqueValuesBeforeGetValue = false;
                break;
            case VERTICA:
                this.getUniqueValuesBeforeGetValue = true;
                break;
            case NETEZZA:
                this.getUniqueValuesBeforeGetValue = false;
                break;
            default:
                throw new IllegalArgumentException("Vendor isn't defined");
        }
        this.uniqueColumns = null;
        this.synchronously = false;
        this.mapFiles = null;
    }

    FilesTools getFilesTools() {
        return filesTools;
    }

    void setUniqueColumns(String[] uniqueColumns) {
        this.uniqueColumns = uniqueColumns;
        // Null and an empty array both switch to synchronous mode; e.g. {"ID"} leaves it off and
        // names files from the ID value.
        this.synchronously = uniqueColumns == null || uniqueColumns.length == 0;
    }

    boolean isSynchronously() {
        return synchronously;
    }

    /**
     * In synchronous mode the value is still copied to a file; otherwise only the hash-index name
     * is resolved and the size is 0.
     */
    LOBProperty createFileLargeObjectData4CSV(Column column, ResultSet rs, int columnNum) throws SQLException, IOException {
        return createFileLargeObjectData(column, LOBUtils.getBlobFolders(column), false, rs, columnNum);
    }

    /**
     * Always copies the value to a file, in either naming mode.
     */
    LOBProperty createFileLargeObjectData4LOB(Column column, ResultSet rs, int columnNum) throws SQLException, IOException {
        return createFileLargeObjectData(column, LOBUtils.getBlobFolders(column), true, rs, columnNum);
    }

    /**
     * Has an effect only in synchronous mode, and keeps an existing map so repeated calls do not
     * drop open writers.
     */
    void setProcessFilesResume() {
        if(synchronously) {
            if(mapFiles == null) {
                mapFiles = new HashMap<>();
            }
        }
    }

    /**
     * Flushes and closes each resume writer, logging any IOException so one failure does not stop
     * the rest. Entries stay in the map, and because a closed writer is set to null, later LOB
     * copies for those columns are no longer recorded.
     */
    void closeFilesResume() {
        if(synchronously) {
            if(mapFiles != null && !mapFiles.isEmpty()) {
                Consumer<FileBuffered> c = fileBuffered -> {
                    try {
                        fileBuffered.closeBufferedWriter();
                    } catch (IOException ex) {
                        logWrapper.writeError(ex);
                    }
                };
                mapFiles.entrySet().stream() //Stream<Map.Entry<Integer,FileBuffered>>
                        .map(Map.Entry::getValue) //Stream<FileBuffered>
                        .forEach(c);
            }
        }
    }

    /**
     * Closes the writers first so the files can be deleted, then deletes each resume file if
     * present, passes its path to FileUtils.deleteFolders and empties the map; errors are logged
     * per file.
     */
    void deleteFilesResume() {
        closeFilesResume();
        if(synchronously) {
            if(mapFiles != null && !mapFiles.isEmpty()) {
                Consumer<FileBuffered> c = fileBuffered -> {
                    try {
                        if(Files.exists(fileBuffered.getFile())) {
                            Files.delete(fileBuffered.getFile());
                            logWrapper.writeDebug("Deleted file '%s'", fileBuffered.getFile().toAbsolutePath().toString());
                        }
                        FileUtils.deleteFolders(fileBuffered.getFile(), 1);
                    } catch (IOException ex) {
                        logWrapper.writeError(ex);
                    }
                };
                mapFiles.entrySet().stream() //Stream<Map.Entry<Integer,FileBuffered>>
                        .map(Map.Entry::getValue) //Stream<FileBuffered>
                        .forEach(c);
                mapFiles.clear();
            }
        }
    }


    /**
     * Three paths: synchronous copies under a random name; a key-based copy names the file from
     * the hash index; otherwise the LOB is not read and only the index name is returned with size
     * 0. Example: copyLOBToFile false with key columns set takes the last path.
     */
    private LOBProperty createFileLargeObjectData(Column column, String[] blobFolders, boolean copyLOBToFile, ResultSet rs, int columnIndex) throws SQLException, IOException {
        String extension = column.getColumnRule().getLobFileExtension();
        if(synchronously || copyLOBToFile) { //Copies the LOB data to a file
            LOBProperty result;
            String[] values4FileName = null;
            if(!synchronously && getUniqueValuesBeforeGetValue) {
                values4FileName = getUniqueValues(rs, uniqueColumns);
            }
            // The value is taken as a stream or reader; a null value yields NULL_LOBPROPERTY and
            // no file is written.
            Closeable source = (Closeable) column.getValue(rs, columnIndex);
            if(source != null) {
                String blobFileName;
                if(synchronously) {
                    blobFileName = getBlobFileName(extension);
                }
                else {
                    // Key values are read here, after the LOB, unless the vendor flag already had
                    // them read above.
                    if(values4FileName == null) {
                        values4FileName = getUniqueValues(rs, uniqueColumns);
                    }
                    blobFileName = getBlobFileName(extension, blobFolders, values4FileName);
                }
                long size = copyLOBToFile(column, source, blobFileName, blobFolders);
                result = new LOBProperty(filesTools.newFolders(blobFolders), blobFileName, size);
            }
            else {
                result = NULL_LOBPROPERTY;
            }
            return result;
        }
        else { //Implementation with tracking duplicates of LOB files
            return new LOBProperty(filesTools.newFolders(blobFolders),
                    getBlobFileName(extension, blobFolders, getUniqueValues(rs, uniqueColumns)),
                    0);
        }
    }

    /**
     * Reads each named column as a string in the given order, so the same keys always hash the
     * same way; a SQL NULL stays null in the array.
     */
    private String[] getUniqueValues(ResultSet rs, String... uniqueColumns) throws SQLException {
        String[] result = new String[uniqueColumns.length];
        for(int i = 0; i < uniqueColumns.length; i++) {
            result[i] = rs.getString(uniqueColumns[i]);
        }
        return result;
    }

    /**
     * Random 32 hex-digit name from a UUID with hyphens removed, plus a dot and the extension when
     * one is given, e.g. 32 hex digits followed by .pdf.
     */
    private String getBlobFileName(String extension) {
        String result = UUID.randomUUID().toString().replace("-", "");
        if(extension != null && !extension.isEmpty()) {
            result = String.join(".", result, extension);
        }
        return result;
    }

    private String getBlobFileName(String extension, String[] folders, String[] values) throws IOException {
        // Locked on the class so helpers in other threads cannot claim the same free index slot or
        // write the same index file at once.
        synchronized (LOBHelper.class) {
            String result = null;
            // Directory: the non-empty folders in lower case, then the hash folder, then one
            // digest per key value; e.g. folders {"3"} and keys {"7","abc"} give
            // 3/h/digest(7)/digest(abc).
            String[] dirs = Stream.concat(
                //Data folder
                Stream.concat(Stream.of(folders)
                                .filter(string -> string != null && !string.isEmpty())
                                .map(String::toLowerCase),
                        //Hash folder
                        Stream.of(LOBUtils.FOLDER_HASH))
                        ,
                        //Subfolder
                        Stream.of(values).map(value ->
                                DigestTools.createHash(DIGEST_ALGORITHM, value)))
                    .toArray(String[]::new);
            // The index file name is the digest of all key values together.
            String hashFileName = DigestTools.createHash(DIGEST_ALGORITHM, values);
            Path path = filesTools.getPathDirectory(false, dirs);
            Path file = path.resolve(Paths.get(hashFileName));
            // Probes hash, hash.1, hash.2 and so on, stopping at the first missing file, with file
            // left pointing at it, or at the first file whose stored keys match. Example: hash
            // exists with other keys and hash.1 is missing, so a new entry goes to hash.1.
            for(int i = 0; result == null && i <= MAX_COLLISION; i++) { //Max COLLISION!!!
                if(i > 0) {
                    file = path.resolve(Paths.get(String.join(".", hashFileName, Integer.toString(i))));
                }
                if(!Files.exists(file)) {
                    break;
                }
                result = getBlobNameFromHashFile(file, values);
            }
            // No match: a new random name is created and written as the first line of the index
            // file, followed by one line per key value.
            if(result == null) {
                result = getBlobFileName(extension);
                Files.write(file,
                        Stream.concat(Stream.of(result), Stream.of(values))
                                .collect(Collectors.toList()),
                        StandardCharsets.UTF_8);
            }
            return result;
        }
    }

    private String getBlobNameFromHashFile(Path file, String... values) throws IOException {
        List<String> list = Files.readAllLines(file, StandardCharsets.UTF_8);
        for(int i = 1; i < list.size(); i++) {
            String string = list.get(i);
            if(!string.equals(String.valueOf(values[i - 1]))) {
                return null;
            }
        }
        return list.get(0);
    }


    /**
     * Writes to the extract folder and then moves the finished file into the upload folder, so the
     * upload folder gets the file only after the copy has ended. Returns the byte count reported
     * by the copy, or 0 for a source that is neither a stream nor a reader.
     */
    private long copyLOBToFile(Column column, Closeable source, String fileName, String... folders) throws IOException {
        long result = 0;
        if(source != null) {
            //Extract
            String[] dirs = ExtractorUtils.getFolders(folders, LOBUtils.FOLDER_EXTRACT);
            Path path = filesTools.getPathDirectory(false, dirs);
            Path file = path.resolve(fileName);
            try {
                if(source instanceof InputStream) {
                    result = FileUtils.copyInputStreamToFile((InputStream) source, file);
                }
                else if(source instanceof Reader) {
                    result = FileUtils.copyReaderToFile((Reader) source, file);
                }
            } catch (IOException ex) {
                throw ex;
            } finally {
                // The source is closed whether or not the copy succeeds.
                source.close();
            }
            // The name is recorded before the move, with a CRLF line end and a flush per name, so
            // the resume file is current after each LOB.
            if(synchronously && mapFiles != null) {
                BufferedWriter bufferedWriter = getBufferedWriter(column.getColumnIndex(), LOBUtils.getBlobFolders(column));
                if(bufferedWriter != null) {
                    bufferedWriter.write(fileName);
                    bufferedWriter.write("\r\n");
                    bufferedWriter.flush();
                }
            }
            //Upload
            dirs = ExtractorUtils.getFolders(folders, LOBUtils.FOLDER_UPLOAD);
            Path target = filesTools.getPathDirectory(false, dirs).resolve(fileName);
            // ATOMIC_MOVE makes the move throw rather than fall back to copy-and-delete when the
            // file system cannot move atomically.
            Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
            logWrapper.writeDebug("%sSave %s (%d byte)", messagePrefix, target.toAbsolutePath().toString(), result);
            //Only the last folder
            FileUtils.deleteFolders(file, 1);
        }
        return result;
    }

    /**
     * Opens one resume file per column index on first use, under the assistant folder, and reuses
     * it afterwards; the default open options of Files.newBufferedWriter truncate an existing
     * file. Returns null for a column whose writer was already closed.
     */
    private BufferedWriter getBufferedWriter(int columnNum, String[] folders) throws IOException {
        BufferedWriter result;
        Integer key = columnNum;
        FileBuffered fileBuffered = mapFiles.get(key);
        if(fileBuffered == null) {
            //Assistant
            String[] dirs = ExtractorUtils.getFolders(folders, LOBUtils.FOLDER_ASSISTANT);
            Path path = filesTools.getPathDirectory(false, dirs);
            Path file = path.resolve(LOBUtils.FILE_RESUME);
            fileBuffered = new FileBuffered(file);
            result = fileBuffered.newBufferedWriter();
            mapFiles.put(key, fileBuffered);
            logWrapper.writeDebug("Created file '%s'", fileBuffered.getFile().toAbsolutePath().toString());
        }
        else {
            result = fileBuffered.getBufferedWriter();
        }
        return result;
    }


    /**
     * Pairs a resume file path with its lazily opened writer.
     */
    private class FileBuffered {
        private final Path file;
        private BufferedWriter bufferedWriter;

        FileBuffered(Path file) {
            this.file = file;
        }


        Path getFile() {
            return file;
        }

        BufferedWriter getBufferedWriter() {
            return bufferedWriter;
        }


        BufferedWriter newBufferedWriter() throws IOException {
            if(bufferedWriter == null) {
                bufferedWriter = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
            }
            return bufferedWriter;
        }

        /**
         * Sets the writer to null after closing, so a second close does nothing.
         */
        void closeBufferedWriter() throws IOException {
            if(bufferedWriter != null) {
                bufferedWriter.flush();
                bufferedWriter.close();
                bufferedWriter = null;
            }
        }
    }
}
