/*
 * Sends records typed OlapExtractorRecordType into an "olap" folder under telemetry/s3 in the
 * project directory. The inherited handle() checks isHandledRecord, then creates, fills or
 * finishes a per-process file, and consults these overrides for the finishing record, the values
 * to hash and the order of saved keys.
 */
package com.amazon.diagnostics.telemetry.handler.record;

import com.amazon.diagnostics.telemetry.Logger;
import com.amazon.diagnostics.telemetry.Record;
import com.amazon.diagnostics.telemetry.RecordType;
import com.amazon.diagnostics.telemetry.handler.type.OlapExtractorRecordType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public class OlapExtractorS3FileRecordHandler extends S3FileRecordHandler {

    public static final String OLAP_EXTRACTOR_DIR_NAME = "olap";

    /**
     * The parent directories exist before "olap" is resolved and created, because the super call
     * makes project/telemetry/s3 level by level. An IOException is only logged.
     */
    public OlapExtractorS3FileRecordHandler(Path pathToProjectDir) {

        super(pathToProjectDir);

        try {
            setPathToS3TelemetryDir(getPathToS3TelemetryDir().resolve(OLAP_EXTRACTOR_DIR_NAME));
            createDirIfNotExists(getPathToS3TelemetryDir());

        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    @Override
    public boolean isHandledRecord(final Record line) {
        return Objects.nonNull(line) && line.getRecordType() instanceof OlapExtractorRecordType;
    }

    @Override
    public boolean isOngoingS3FileShouldBeMarkedAsFinished(final Record line) {
        // A null line never arrives here through handle(), which rejects it in isHandledRecord.
        return OlapExtractorRecordType.FINISH_TELEMETRY_PROCESS ==  line.getRecordType();
    }

    @Override
    public boolean shouldBeHashed(final RecordType recordType) {
        // Only OlapExtractorRecordType values pass isHandledRecord, so the cast holds on the
        // handle() path. SOURCE_DB_HASH and TARGET_DB_HASH data becomes a 32-character MD5 hex
        // string.
        switch((OlapExtractorRecordType) recordType) {
            case SOURCE_DB_HASH:
            case TARGET_DB_HASH:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Properties getS3SortedProperties() {
        // Looks up keys in OlapExtractorRecordType so entries are written in that enum's order.
        return new S3SortedProperties() {
            @Override
            protected RecordType getByName(final String key) {
                return OlapExtractorRecordType.getByName(key);
            }
        };
    }
}
