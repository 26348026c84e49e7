/*
 * Routes every record whose type is a NosqlExtractorRecordType into a "nosql" folder under the
 * shared telemetry/s3 directory. The base class runs each process's file from creation to rename
 * and calls these overrides to filter records, spot the finishing record, decide which values get
 * hashed and supply key ordering.
 */
package com.amazon.diagnostics.telemetry.handler.record;

import com.amazon.diagnostics.telemetry.Logger;
import com.amazon.diagnostics.telemetry.Record;
import com.amazon.diagnostics.telemetry.RecordType;
import com.amazon.diagnostics.telemetry.handler.type.NosqlExtractorRecordType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public class NosqlExtractorS3FileRecordHandler extends S3FileRecordHandler {

    public static final String NOSQL_EXTRACTOR_DIR_NAME = "nosql";

    /**
     * The super call first builds project/telemetry/s3. Only then can "nosql" be appended, since
     * Files.createDirectory needs its parent. A failure is logged and the resolved path is kept.
     */
    public NosqlExtractorS3FileRecordHandler(Path pathToProjectDir) {

        super(pathToProjectDir);

        try {
            setPathToS3TelemetryDir(getPathToS3TelemetryDir().resolve(NOSQL_EXTRACTOR_DIR_NAME));
            createDirIfNotExists(getPathToS3TelemetryDir());

        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    @Override
    public boolean isHandledRecord(final Record line) {
        return Objects.nonNull(line) && line.getRecordType() instanceof NosqlExtractorRecordType;
    }

    @Override
    public boolean isOngoingS3FileShouldBeMarkedAsFinished(final Record line) {
        // handle() filters null lines through isHandledRecord before this is reached.
        return NosqlExtractorRecordType.FINISH_TELEMETRY_PROCESS ==  line.getRecordType();
    }

    @Override
    public boolean shouldBeHashed(final RecordType recordType) {
        // The cast holds because handleRecord only sees types that pass isHandledRecord. Only the
        // two database-hash types are MD5-hashed; all others are stored unchanged.
        switch((NosqlExtractorRecordType) recordType) {
            case SOURCE_DB_HASH:
            case TARGET_DB_HASH:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Properties getS3SortedProperties() {
        // Binds key ordering to this enum's name lookup, so saved keys follow
        // NosqlExtractorRecordType order numbers.
        return new S3SortedProperties() {
            @Override
            protected RecordType getByName(final String key) {
                return NosqlExtractorRecordType.getByName(key);
            }
        };
    }
}
