/*
 * Keeps one properties file per process ID under a telemetry folder, merging each incoming record
 * into it under the record type's name. The first record for a process creates a file named from
 * the time, a hashed host address and ".ongoing". Each later record reloads the whole file, merges
 * one value and rewrites it. A finishing record renames the file without ".ongoing" and drops the
 * process from the in-memory map. Subclasses pick the records, the finishing type, the hashed
 * types and the key order.
 */
package com.amazon.diagnostics.telemetry.handler.record;

import com.amazon.diagnostics.telemetry.Logger;
import com.amazon.diagnostics.telemetry.Record;
import com.amazon.diagnostics.telemetry.RecordHandler;
import com.amazon.diagnostics.telemetry.RecordType;
import com.amazon.diagnostics.telemetry.recorddetails.RecordDetail;
import com.amazon.sct.util.FilePermissionsUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public abstract class S3FileRecordHandler implements RecordHandler {

    public static final String TELEMETRY_DIR_NAME = "telemetry";
    public static final String S3_TELEMETRY_DIR_NAME = "s3";

    public static final String ONGOING_S3_FILE_NAME_EXT = ".ongoing";
    private static final String EMPTY_RECORD = "";
    private static final String DETAILS_SPLITTER = ",";

    /**
     * In-memory only, so a process seen again after a restart, or after its finish record, gets a
     * new file.
     */
    private Map<String, String> processIdToFileName = new HashMap<>();

    private Path pathToS3TelemetryDir;

    public Path getPathToS3TelemetryDir() {
        return pathToS3TelemetryDir;
    }

    public void setPathToS3TelemetryDir(Path pathToS3TelemetryDir) {
        this.pathToS3TelemetryDir = pathToS3TelemetryDir;
    }

    /**
     * Each level is created separately because Files.createDirectory does not create missing
     * parents. Subclasses append one more folder afterwards.
     */
    public S3FileRecordHandler(Path pathToProjectDir) {

        try {
            createDirIfNotExists(pathToProjectDir);

            final Path pathToS3TelemetryDir = pathToProjectDir.resolve(TELEMETRY_DIR_NAME);
            createDirIfNotExists(pathToS3TelemetryDir);

            this.pathToS3TelemetryDir = pathToS3TelemetryDir.resolve(S3_TELEMETRY_DIR_NAME);
            createDirIfNotExists(this.pathToS3TelemetryDir);

        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    public void createDirIfNotExists(Path pathToDir) throws IOException {
        if (Files.notExists(pathToDir)) {
            Files.createDirectory(pathToDir);
        }
    }

    /**
     * Flow: look up or create the process's ongoing file, then either rename it on a finish record
     * or load it, merge this record and save it back.
     */
    public void handleRecord(final Record line) {

        try {
            String ongoingS3FileName = getOngoingS3FileName(line.getProcessId());

            // The lookup is repeated after creation because createOngoingS3File registers the new
            // name in the map rather than returning it. A finish record arriving first still
            // creates an empty file, which is renamed at once.
            if (Objects.isNull(ongoingS3FileName)) {
                createOngoingS3File(line.getProcessId());
                ongoingS3FileName = getOngoingS3FileName(line.getProcessId());
            }

            if (isOngoingS3FileShouldBeMarkedAsFinished(line)) {
                markOngoingS3FileAsFinished(line.getProcessId(), ongoingS3FileName);
            }
            else {
                final Path ongoingS3FilePath = getPathOf(ongoingS3FileName);
                // The load below opens the file with FileInputStream, which throws if the file is
                // missing.
                FilePermissionsUtil.createFileOrUpdatePermissions(ongoingS3FilePath);

                final Properties ongoingS3Properties = getS3SortedProperties();

                loadS3Properties(ongoingS3FilePath, ongoingS3Properties);

                addNewRecordLineToS3Properties(line, ongoingS3Properties);

                saveS3Properties(ongoingS3FilePath, ongoingS3Properties);
            }

        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    @Override
    public void handle(final Record line) {
        if (isHandledRecord(line)) {
            handleRecord(line);
        }
    }

    public abstract boolean isOngoingS3FileShouldBeMarkedAsFinished(final Record line);

    /**
     * Strips the extension, e.g. "123.ab12.ongoing" becomes "123.ab12". The hash part is hex, so
     * ".ongoing" appears only once. The map entry is removed even if the file is gone, so the next
     * record starts a new file.
     */
    private void markOngoingS3FileAsFinished(final String processId, final String ongoingS3FileName) throws IOException {

        final Path sourcePath = getPathOf(ongoingS3FileName);

        if (Files.exists(sourcePath)) {
            final String finishedS3FileName = ongoingS3FileName.replace(ONGOING_S3_FILE_NAME_EXT, EMPTY_RECORD);

            final Path targetPath = sourcePath.resolveSibling(finishedS3FileName);

            Files.move(sourcePath, targetPath);
        }

        removeOngoingS3FileName(processId);
    }

    public abstract Properties getS3SortedProperties();

    private void saveS3Properties(final Path ongoingS3FilePath, final Properties ongoingS3Properties) throws IOException {
        // Properties.store rewrites the whole file, including a date comment line. Entry order
        // comes from the S3SortedProperties subclass.
        try (final OutputStream output = new FileOutputStream(ongoingS3FilePath.toFile())) {
            ongoingS3Properties.store(output, null);
        }
    }

    private void addNewRecordLineToS3Properties(final Record line, final Properties ongoingS3Properties) {
        final RecordType recordType = line.getRecordType();

        final String key = recordType.getName();
        final String recordData = getRecordData(recordType, line.getRecordData());

        // A missing key yields an empty old value, which the merge treats as having no earlier
        // positions.
        final String oldValue = ongoingS3Properties.getProperty(key, EMPTY_RECORD);
        final String newValue = getS3PropertyValueOf(oldValue, line.getRecordDetail(), recordData);

        ongoingS3Properties.setProperty(key, newValue);
    }

    /**
     * Hash record data if required for this type of records
     */
    private String getRecordData(final RecordType recordType, final String recordData) {

        if (shouldBeHashed(recordType)) {
            return getMd5HashedString(recordData);
        }

        return recordData;
    }

    public boolean shouldBeHashed(final RecordType recordType) {
        return false;
    }

    /**
     * With a detail, the value is a comma list of getMaxElements slots and only slot
     * getOrderNo()-1 is replaced. Example: max 3, order 2, old "a,b,c", data "x" gives "a,x,c";
     * old "" gives ",x,". Without a detail, the new data replaces the old value.
     */
    private String getS3PropertyValueOf(final String oldValue,
                                        final RecordDetail recordDetail,
                                        final String recordData) {

        if (Objects.nonNull(recordDetail)) {
            final StringBuilder newValue = new StringBuilder();
            // String.split drops trailing empty parts, e.g. "a,," gives ["a"]. The length check
            // below then leaves those slots empty.
            final String[] oldDetails = oldValue.split(DETAILS_SPLITTER);
            for (int index = 0; index < recordDetail.getMaxElements(); index++) {

                if (0 != index) {
                    newValue.append(DETAILS_SPLITTER);
                }

                if (index == (recordDetail.getOrderNo() - 1)) {
                    newValue.append(recordData);
                }
                else if (oldDetails.length > index) {
                    newValue.append(oldDetails[index]);
                }
            }

            return newValue.toString();
        } else {
            return recordData;
        }
    }

    private void loadS3Properties(final Path ongoingS3FilePath, final Properties ongoingS3Properties)
            throws IOException {

        try (final InputStream input = new FileInputStream(ongoingS3FilePath.toFile())) {
            ongoingS3Properties.load(input);
        }
    }

    private void createOngoingS3File(String processId) throws IOException {

        final String fileName = getS3OngoingFileName();

        final Path filePath = getPathOf(fileName);

        createFileOf(filePath);

        setOngoingS3FileName(processId, fileName);
    }

    private String removeOngoingS3FileName(final String processId) {
        return processIdToFileName.remove(processId);
    }

    private String getOngoingS3FileName(final String processId) {
        return processIdToFileName.get(processId);
    }

    private String setOngoingS3FileName(final String processId, final String ongoingS3fileName) {
        return processIdToFileName.put(processId, ongoingS3fileName);
    }

    private void createFileOf(Path path) throws IOException {
        FilePermissionsUtil.createFileOrUpdatePermissions(path);
    }

    private Path getPathOf(final String fileName) throws IOException {
        return pathToS3TelemetryDir.resolve(fileName);
    }

    /**
     * The name is epoch milliseconds, a dot, the MD5 hex of the local host address, then
     * ".ongoing". When the host lookup fails, the empty string is hashed.
     */
    private static String getS3OngoingFileName() {
        final Date currentDate = new Date();
        final String localHost = getLocalHost();
        final String hashedLocalHost = getMd5HashedString(localHost);
        return new StringBuffer("" + currentDate.getTime())
                .append(".").append(hashedLocalHost).append(ONGOING_S3_FILE_NAME_EXT).toString();
    }

    /**
     * Returns the empty string after logging if the local host cannot be resolved.
     */
    private static String getLocalHost() {
        String hostAddress = EMPTY_RECORD;
        try {
            final InetAddress addr = InetAddress.getLocalHost();
            hostAddress = addr.getHostAddress();

        } catch (UnknownHostException e) {
            Logger.TELEMETRY.writeError(e);
        }

        return hostAddress;
    }

    /**
     * Returns the lower-case hex MD5 of the UTF-8 bytes: 32 characters, two per byte. If the
     * digest or encoding is unavailable, the error is logged and an empty string is returned.
     */
    private static String getMd5HashedString(final String valToHash) {

        final StringBuffer hexString = new StringBuffer();

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(valToHash.getBytes("UTF-8"));
            byte[] byteData = md.digest();

            //Convert the bytes to hex format
            for (int i = 0; i < byteData.length; i++) {
                // Masking makes the signed byte 0–255, e.g. byte -1 gives "ff" instead of
                // "ffffffff". Single-digit results get the leading zero appended above.
                String hex = Integer.toHexString(0xff & byteData[i]);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.TELEMETRY.writeError(e);
        }

        return hexString.toString();
    }
}
