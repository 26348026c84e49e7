/*
 * Checks that an empty settings file yields defaults with non-empty driver directory paths and
 * port 8192, and that the error page generator returns just the description when no exception is
 * passed.
 */
package com.amazon.dmt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Rules of the settings and of the service's error page.
 */
class SettingsRulesTest {

    @TempDir
    Path dir;

    @Test
    void anEmptySettingsFileTakesTheDefaultsWithTheDriverPaths() throws Exception {
        // The empty file is written inside the JUnit temporary folder, and its path is handed over
        // as a string.
        DmtSettings settings = DmtSettings.getInstance(Files.writeString(dir.resolve("empty.properties"), "").toString());
        assertFalse(settings.getDriverDirPath().isEmpty());
        assertFalse(settings.getRedshiftDriverDirPath().isEmpty());
        assertEquals("8192", settings.getPort());
    }

    @Test
    void theErrorPageWithoutAnExceptionShowsTheDescription() {
        assertEquals("Request failed.", new ExtractorErrorPageGenerator().generate(null, 500, "Internal Server Error",
                "Request failed.", null));
    }
}
