/*
 * Uploads oltp replication telemetry files to S3 through the shared handler. The constructor
 * narrows the local scan directory to telemetry/s3/oltp under the project directory and applies
 * the chosen format. getAwsS3ConnectionUrl provides the fixed HTTPS prefix, and each file name is
 * appended to it at upload time.
 */
package com.amazon.diagnostics.telemetry.handler.result;

import com.amazon.diagnostics.telemetry.telemetryformat.TelemetryFormat;
import com.amazon.diagnostics.telemetry.telemetryformat.TelemetryFormatEnum;

import java.nio.file.Path;

/**
 * Send telemetry to S3
 */
public class OltpReplicationS3FileResultHandler extends S3FileResultHandler {

    private static final String AWS_S3_ENDPOINT_NAME = "s3.amazonaws.com";
    private static final String AWS_S3_BUCKET_NAME = "sct-telemetry-agents";
    private static final String AWS_S3_FOLDER_NAME = "oltp";
    private static final String CONNECTION_URL_SEPARATOR = "/";

    /**
     * Ends with a separator so that appending a bare file name yields a key inside the oltp
     * folder.
     */
    private static final String AWS_S3_CONNECTION_URL =
            "https://" +
                    AWS_S3_ENDPOINT_NAME +
                    CONNECTION_URL_SEPARATOR +
                    AWS_S3_BUCKET_NAME +
                    CONNECTION_URL_SEPARATOR +
                    AWS_S3_FOLDER_NAME +
                    CONNECTION_URL_SEPARATOR;

    public OltpReplicationS3FileResultHandler(Path pathToProjectDir) {
        this(pathToProjectDir, TelemetryFormatEnum.DEFAULT);
    }

    public OltpReplicationS3FileResultHandler(Path pathToProjectDir, TelemetryFormat telemetryFormat) {
        super(pathToProjectDir);
        // Has to come after super, which fills in the telemetry/s3 base this folder is resolved
        // against.
        setPathToS3TelemetryDir(getPathToS3TelemetryDir().resolve(AWS_S3_FOLDER_NAME));
        setTelemetryFormat(telemetryFormat);
    }

    @Override
    public String getAwsS3ConnectionUrl() {
        return AWS_S3_CONNECTION_URL;
    }
}
