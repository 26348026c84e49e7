/*
 * Names the local and S3 pieces of an extraction result: the agent, task, subtask and unit folder
 * chain, the manifest file and the COPY SQL file. createManifest writes the JSON manifest listing
 * a unit's files on S3. generateCopySQL builds the Redshift COPY statement that reads those files,
 * with format options matching how they were written. All members are static and keep no state.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.DmtObjectMapper;
import com.amazon.dmt.extractor.enums.CompressMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Folder and file names of the extraction results, the unit manifest and the COPY statement that
 * loads a unit.
 */
final class ExtractorUtils {

    /**
     * getUnitFolder appends the unit number to this prefix.
     */
    private static final String UNIT_FOLDER_PREFIX = "unit_";
    private static final String MANIFEST_NAME = "unit.manifest";
    private static final String COPY_SQL_NAME = "copy.sql";

    private ExtractorUtils() { }

    /**
     * A new array {agent, task, subtask} on each call, so callers may change its items.
     */
    static String[] getFolders(ExtractingRequest extractingRequest) {
        // The order matters: the task id is item 1 and the subtask id item 2, the positions
        // SubTaskFolders reads them from.
        return new String[] {extractingRequest.getAgentName(), extractingRequest.getTaskId(), extractingRequest.getSubTaskId()};
    }

    /**
     * A new array of the folders followed by the added ones.
     */
    static String[] getFolders(String[] folders, String... more) {
        // For example {a, t, s} plus unit_3 gives {a, t, s, unit_3}; the input array is left
        // unchanged.
        return Stream.concat(Stream.of(folders), Stream.of(more)).toArray(String[]::new);
    }

    /**
     * Unit 3 gives "unit_3".
     */
    static String getUnitFolder(int unit) {
        return UNIT_FOLDER_PREFIX + unit;
    }

    static String getManifestName() {
        return MANIFEST_NAME;
    }

    static String getCopySqlName() {
        return COPY_SQL_NAME;
    }

    /**
     * Writes {"entries":[{"url":"s3://bucket/bucketFolder/file","mandatory":..},..]}, one entry per file.
     */
    static void createManifest(Path path, boolean mandatory, String bucketName, String bucketFolder, String[] files)
            throws IOException {
        S3Manifest s3Manifest = new S3Manifest();
        // Every file gets the same mandatory flag; an empty files array gives a manifest with no
        // entries.
        for (String file : files) {
            s3Manifest.addEntry(new S3ManifestEntry(S3Tools.getFullBucketName(bucketName, bucketFolder, file), mandatory));
        }
        // Files.write creates the file at path, or truncates and replaces it if it exists.
        Files.write(path, DmtObjectMapper.createDefaultMapper().writeValueAsBytes(s3Manifest));
    }

    /**
     * COPY statement loading the files of a unit into the table. Its format options follow how the
     * files are written: a header line, values in double quotes with backslash escapes, the copy
     * delimiter ('|' when none is set), NULL as the null replacement (\N, the COPY default, when none is set) and the
     * compression of the files.
     *
     * @param queriesComment  comment put after COPY.
     * @param fullTableName   quoted schema and table name.
     * @param columns         column list, e.g. ("a","b").
     * @param manifest        bucket/folder/manifest, without "s3://".
     * @param withCredentials adds the S3 endpoint's credentials; without them the text holds no secret.
     * @param isManifest      the FROM location is a manifest of the files.
     */
    static String generateCopySQL(String queriesComment, UploadParameters uploadParameters, String fullTableName,
                                  String columns, String manifest, boolean withCredentials, boolean isManifest) {
        CopyParameters copyParameters = uploadParameters.getCopyParameters();
        StringBuilder sb = new StringBuilder("COPY ");
        if (queriesComment != null && !queriesComment.isEmpty()) {
            sb.append(queriesComment).append(' ');
        }
        sb.append(fullTableName);
        if (columns != null && !columns.isEmpty()) {
            sb.append(' ').append(columns);
        }
        sb.append("\nFROM ").append(quote(S3Tools.getFullBucketName(manifest)));
        if (withCredentials) {
            Credentials credentials = uploadParameters.getS3Endpoint().getCredentials();
            // Either form puts the values in the statement text, so callers log the statement
            // built without credentials.
            if (uploadParameters.getAwsAccessControl() == UploadParameters.AwsAccessControl.ROLE_BASED) {
                // Role access keeps the account id and the role name in the credentials.
                sb.append("\nIAM_ROLE ").append(quote(String.join("", "arn:aws:iam::",
                        credentials.getAccessKeyId(), ":role/", credentials.getSecretAccessKey())));
            } else {
                sb.append("\nACCESS_KEY_ID ").append(quote(credentials.getAccessKeyId()))
                  .append(" SECRET_ACCESS_KEY ").append(quote(credentials.getSecretAccessKey()));
            }
        }
        if (isManifest) {
            sb.append("\nMANIFEST");
        }
        String delimiter = copyParameters.getDelimiterChar();
        String nullValue = copyParameters.getNullValueReplacement();
        sb.append("\nDELIMITER ").append(quote(delimiter == null || delimiter.isEmpty() ? "|" : delimiter));
        // \N is the COPY default null string, so only another replacement is named.
        if (nullValue != null && !nullValue.isEmpty() && !nullValue.equals("\\N")) {
            sb.append(" NULL AS ").append(quote(nullValue));
        }
        sb.append(" IGNOREHEADER 1 REMOVEQUOTES ESCAPE");
        CompressMethod compressMethod = copyParameters.getCompressMethod();
        // The enum constant's name is written as the COPY keyword, so every constant other than
        // NO_COMPRESSION must be spelled as COPY expects.
        if (compressMethod != null && compressMethod != CompressMethod.NO_COMPRESSION) {
            sb.append(' ').append(compressMethod.name());
        }
        // Boolean.TRUE.equals treats a null option as off, so an unset flag adds nothing.
        if (Boolean.TRUE.equals(copyParameters.getAcceptInvChars())) {
            sb.append(" ACCEPTINVCHARS");
            if (copyParameters.getReplacementChar() != null && !copyParameters.getReplacementChar().isEmpty()) {
                // Without a replacement character, ACCEPTINVCHARS uses the cluster's default
                // replacement.
                sb.append(" AS ").append(quote(copyParameters.getReplacementChar()));
            }
        }
        if (Boolean.TRUE.equals(copyParameters.getTruncateColumns())) {
            sb.append(" TRUNCATECOLUMNS");
        }
        if (Boolean.TRUE.equals(copyParameters.getBlanksAsNull())) {
            sb.append(" BLANKSASNULL");
        }
        if (Boolean.TRUE.equals(copyParameters.getEmptyAsNull())) {
            sb.append(" EMPTYASNULL");
        }
        // A null leaves COMPUPDATE out, and the same holds for STATUPDATE below, so the cluster
        // default applies; only an explicit true or false writes ON or OFF.
        if (copyParameters.getCompUpdate() != null) {
            sb.append(" COMPUPDATE ").append(copyParameters.getCompUpdate() ? "ON" : "OFF");
        }
        if (copyParameters.getStatUpdate() != null) {
            sb.append(" STATUPDATE ").append(copyParameters.getStatUpdate() ? "ON" : "OFF");
        }
        if (Boolean.TRUE.equals(copyParameters.getNoLoad())) {
            sb.append(" NOLOAD");
        }
        // The number is appended as it is; for example, 10 gives MAXERROR 10.
        if (Objects.nonNull(copyParameters.getMaxError())) {
            sb.append(" MAXERROR ").append(copyParameters.getMaxError());
        }
        return sb.append(';').toString();
    }

    // A string literal with single quotes doubled.
    private static String quote(String value) {
        // For example, O'Brien becomes 'O''Brien', so a quote inside a value cannot end the
        // literal.
        return String.join("", "'", value.replace("'", "''"), "'");
    }
}
