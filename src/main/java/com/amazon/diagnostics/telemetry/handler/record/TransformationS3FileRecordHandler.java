package com.amazon.diagnostics.telemetry.handler.record;

import com.amazon.diagnostics.telemetry.Logger;
import com.amazon.diagnostics.telemetry.Record;
import com.amazon.diagnostics.telemetry.RecordType;
import com.amazon.diagnostics.telemetry.handler.type.TransformationRecordType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * Handles only TransformationRecordType records and writes them under telemetry/s3/transform.
 */
public class TransformationS3FileRecordHandler extends S3FileRecordHandler {

    public static final String TRANSFORMATION_DIR_NAME = "transform";

    public TransformationS3FileRecordHandler(Path pathToProjectDir) {

        super(pathToProjectDir);

        try {
            // Narrows the s3 directory made by the base constructor by one level. An IOException
            // is logged and construction continues.
            setPathToS3TelemetryDir(getPathToS3TelemetryDir().resolve(TRANSFORMATION_DIR_NAME));
            createDirIfNotExists(getPathToS3TelemetryDir());

        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    @Override
    public boolean isHandledRecord(final Record line) {
        // Null-guarded. Only TransformationRecordType passes, which the cast in shouldBeHashed
        // depends on.
        return Objects.nonNull(line) && line.getRecordType() instanceof TransformationRecordType;
    }

    @Override
    public boolean isOngoingS3FileShouldBeMarkedAsFinished(final Record line) {
        // Compared by identity, which suits enum constants. This record closes the ongoing file
        // instead of being stored.
        return TransformationRecordType.FINISH_TELEMETRY_PROCESS ==  line.getRecordType();
    }

    @Override
    public Properties getS3SortedProperties() {
        return new S3SortedProperties() {
            @Override
            protected RecordType getByName(final String key) {
                return TransformationRecordType.getByName(key);
            }
        };
    }

    @Override
    public boolean shouldBeHashed(final RecordType recordType) {
        // Hashes only the two DB hash types. Any other RecordType class throws ClassCastException
        // here.
        switch((TransformationRecordType) recordType) {
            case SOURCE_DB_HASH:
            case TARGET_DB_HASH:
                return true;
            default:
                return false;
        }
    }
}
