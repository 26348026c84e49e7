/*
 * Uploads transformation telemetry to S3. Unlike its sibling handlers, its URL has no folder
 * segment, so files go to the bucket root, while the local scan still uses telemetry/s3/transform
 * under the project directory. The shared handler appends each file name to the prefix returned by
 * getAwsS3ConnectionUrl.
 */
package com.amazon.diagnostics.telemetry.handler.result;

import com.amazon.diagnostics.telemetry.telemetryformat.TelemetryFormat;
import com.amazon.diagnostics.telemetry.telemetryformat.TelemetryFormatEnum;

import java.nio.file.Path;

/**
 * Send telemetry to S3
 */
public class TransformationS3FileResultHandler extends S3FileResultHandler {

    private static final String AWS_S3_ENDPOINT_NAME = "s3.amazonaws.com";
    private static final String AWS_S3_BUCKET_NAME = "sct-telemetry";
    private static final String CONNECTION_URL_SEPARATOR = "/";

    /**
     * The trailing separator lets a bare file name be appended as a top-level key.
     */
    private static final String AWS_S3_CONNECTION_URL =
            "https://" +
                    AWS_S3_ENDPOINT_NAME +
                    CONNECTION_URL_SEPARATOR +
                    AWS_S3_BUCKET_NAME +
                    CONNECTION_URL_SEPARATOR;

    public TransformationS3FileResultHandler(Path pathToProjectDir) {
        this(pathToProjectDir, TelemetryFormatEnum.DEFAULT);
    }

    public TransformationS3FileResultHandler(Path pathToProjectDir, TelemetryFormat telemetryFormat) {
        super(pathToProjectDir);
        // Runs after super sets telemetry/s3; the local folder name is a literal here, unlike the
        // constant in sibling handlers.
        setPathToS3TelemetryDir(getPathToS3TelemetryDir().resolve("transform"));
        setTelemetryFormat(telemetryFormat);
    }

    @Override
    public String getAwsS3ConnectionUrl() {
        return AWS_S3_CONNECTION_URL;
    }
}
