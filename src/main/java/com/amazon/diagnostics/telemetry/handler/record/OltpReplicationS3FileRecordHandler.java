/*
 * Writes records typed OltpReplicationRecordType into an "oltp" folder beneath telemetry/s3 of the
 * project. S3FileRecordHandler.handle() uses isHandledRecord as its gate, then merges each record
 * into the process's ongoing file. It renames that file once the finishing record arrives, hashing
 * the two database-hash types and ordering keys by enum order number.
 */
package com.amazon.diagnostics.telemetry.handler.record;

import com.amazon.diagnostics.telemetry.Logger;
import com.amazon.diagnostics.telemetry.Record;
import com.amazon.diagnostics.telemetry.RecordType;
import com.amazon.diagnostics.telemetry.handler.type.OltpReplicationRecordType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public class OltpReplicationS3FileRecordHandler extends S3FileRecordHandler {

    public static final String OLTP_REPLICATION_DIR_NAME = "oltp";

    /**
     * super() must run first: it creates project/telemetry/s3, which is the parent needed by
     * Files.createDirectory for "oltp". Errors are logged, not rethrown.
     */
    public OltpReplicationS3FileRecordHandler(Path pathToProjectDir) {

        super(pathToProjectDir);

        try {
            setPathToS3TelemetryDir(getPathToS3TelemetryDir().resolve(OLTP_REPLICATION_DIR_NAME));
            createDirIfNotExists(getPathToS3TelemetryDir());

        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    @Override
    public boolean isHandledRecord(final Record line) {
        return Objects.nonNull(line) && line.getRecordType() instanceof OltpReplicationRecordType;
    }

    @Override
    public boolean isOngoingS3FileShouldBeMarkedAsFinished(final Record line) {
        // Not null-safe by itself; handle() has already rejected null lines.
        return OltpReplicationRecordType.FINISH_TELEMETRY_PROCESS ==  line.getRecordType();
    }

    @Override
    public boolean shouldBeHashed(final RecordType recordType) {
        // The cast is valid because isHandledRecord admitted only this enum. The two hash types
        // are hashed; every other type keeps its raw data.
        switch((OltpReplicationRecordType) recordType) {
            case SOURCE_DB_HASH:
            case TARGET_DB_HASH:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Properties getS3SortedProperties() {
        // Each call returns a fresh instance whose comparator resolves names against
        // OltpReplicationRecordType.
        return new S3SortedProperties() {
            @Override
            protected RecordType getByName(final String key) {
                return OltpReplicationRecordType.getByName(key);
            }
        };
    }
}
