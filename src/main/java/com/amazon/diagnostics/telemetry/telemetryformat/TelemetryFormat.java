package com.amazon.diagnostics.telemetry.telemetryformat;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Turns a properties file at the given path into bytes in one chosen format.
 */
public interface TelemetryFormat {

    /**
     * This function returns a byte array of the specifc format of the properties file.
     *
     * @param path to the properties file
     * @return a byte array
     */
    byte[] getFormattedByteArray(Path path) throws IOException;
}
