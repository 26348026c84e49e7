/*
 * Two ways to turn a properties file into bytes: DEFAULT returns the file's bytes unchanged, while
 * JSON loads it as Java properties and serializes the resulting map with Gson.
 */
package com.amazon.diagnostics.telemetry.telemetryformat;

import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public enum TelemetryFormatEnum implements TelemetryFormat{
    DEFAULT(){
        @Override
        public byte[] getFormattedByteArray(final Path path) throws IOException {
            return Files.readAllBytes(path);
        }
    },
    JSON(){
        @Override
        public byte[] getFormattedByteArray(final Path path) throws IOException {
            // The stream is closed by try-with-resources even when loading fails.
            try (final InputStream input = new FileInputStream(path.toFile())) {
                final Properties ongoingS3Properties = new Properties();
                ongoingS3Properties.load(input);
                final String gson = new GsonBuilder().create().toJson(ongoingS3Properties);
                // The JSON text is encoded with the platform default charset, so the output bytes
                // depend on the running JVM.
                final Charset encoding = Charset.defaultCharset();
                return gson.getBytes(encoding);
            }
        }
    };
}
