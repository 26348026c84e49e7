/*
 * Drives the shared Telemetries.ALL registry end to end against an S3-compatible endpoint. Three
 * records go to an OlapExtractorS3FileRecordHandler rooted in a temporary project folder, which
 * writes them into one .ongoing properties file. A FINISH_TELEMETRY_PROCESS record then makes two
 * OlapExtractorS3FileResultHandler instances try the upload: first to a bucket that does not
 * exist, then to a real one. Each stage polls with waitFor until the folder listing and
 * Telemetries.isTelemetriesHandlingFinished agree. The test ends by fetching the uploaded object
 * over plain HTTP and checking its text.
 */
package com.amazon.diagnostics.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.diagnostics.telemetry.handler.record.OlapExtractorS3FileRecordHandler;
import com.amazon.diagnostics.telemetry.handler.result.OlapExtractorS3FileResultHandler;
import com.amazon.diagnostics.telemetry.handler.type.OlapExtractorRecordType;
import com.amazon.diagnostics.telemetry.recorddetails.ElementsRecordDetail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the S3 stand-in; its address comes from -Ds3.url.
 */
class TelemetriesTest {
    /**
     * Read once when the class loads; the bucket creation, both result handlers' upload targets
     * and the final GET all build their URLs from it.
     */
    private static final String S3_URL = System.getProperty("s3.url", "http://localhost:9000");

    @TempDir
    Path project;

    @Test
    void recordsFillTheOngoingFileFinishClosesItAndTheResultHandlerUploadsIt() throws Exception {
        // The bucket name is reused across runs; the PUT below is only sent when getResponseCode
        // runs, and its value is discarded so either answer lets the test go on.
        String bucket = "telemetries-test";
        // 200 for a new bucket, 409 when an earlier run made it.
        request("PUT", S3_URL + "/" + bucket).getResponseCode();
        // The record handler's output folder; files() gives an empty list while it does not exist,
        // so polling before the first write does not throw.
        Path olap = project.resolve("telemetry/s3/olap");

        // Registered before any record is added so that all three records below reach the file.
        Telemetries.ALL.addRecordHandler(new OlapExtractorS3FileRecordHandler(project));
        // a result handler that does not continue handling runs once, not after every record
        AtomicInteger onceOnly = new AtomicInteger();
        Telemetries.ALL.addResultHandler(new ResultHandler() {
            @Override
            public void handle() {
                // Counts calls; after three records the assertion further down expects exactly 1.
                onceOnly.incrementAndGet();
            }

            @Override
            public boolean continueHandling() {
                return false;
            }
        });
        Telemetries.ALL.addRecord("t1", OlapExtractorRecordType.VERSION, "2.0");
        Telemetries.ALL.addRecord("t1", OlapExtractorRecordType.SOURCE_DB_HASH, "db");
        Telemetries.ALL.addRecord("t1", OlapExtractorRecordType.COUNT_SUBTASK, ElementsRecordDetail.REJECTED_COUNT, "3");
        // Both conditions are needed: the file can exist before handling has finished, so checking
        // the listing alone could read a half-written file.
        waitFor(() -> files(olap).size() == 1 && Telemetries.isTelemetriesHandlingFinished());

        assertEquals(1, onceOnly.get());
        Path ongoing = files(olap).get(0);
        // The name must be digits, a dot, 32 lowercase hex characters and the .ongoing suffix; the
        // path is passed as the failure message.
        assertTrue(ongoing.getFileName().toString().matches("\\d+\\.[0-9a-f]{32}\\.ongoing"), ongoing.toString());
        // Only the owner may read and write; Files.getPosixFilePermissions needs a POSIX file
        // system and throws UnsupportedOperationException elsewhere.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(ongoing)));
        Properties written = new Properties();
        try (var in = Files.newInputStream(ongoing)) {
            // Loading through Properties resolves escapes, so the values below are compared as
            // written by the handler, not as raw text.
            written.load(in);
        }
        assertEquals("2.0", written.getProperty("version"));
        // DB hashes are stored as MD5, and a detail takes its slot among the detail's elements.
        assertTrue(written.getProperty("source_db_hash").matches("[0-9a-f]{32}"));
        // Worked case: REJECTED_COUNT with "3" yields ",3", so the detail sits in the second slot
        // after an empty first one.
        assertEquals(",3", written.getProperty("count_subtask"));

        // an upload the server refuses keeps the file for the next handler
        Telemetries.ALL.addResultHandler(new OlapExtractorS3FileResultHandler(project) {
            @Override
            public String getAwsS3ConnectionUrl() {
                // This handler's upload is refused because the bucket is missing; the file must
                // survive it for the next handler.
                return S3_URL + "/no-such-bucket/olap/";
            }
        });
        Telemetries.ALL.addResultHandler(new OlapExtractorS3FileResultHandler(project) {
            @Override
            public String getAwsS3ConnectionUrl() {
                // The real bucket under an olap/ prefix; the final GET reads from the same prefix.
                return S3_URL + "/" + bucket + "/olap/";
            }
        });
        // An empty detail; this record type closes the ongoing file and sets off the result
        // handlers registered above.
        Telemetries.ALL.addRecord("t1", OlapExtractorRecordType.FINISH_TELEMETRY_PROCESS, "");
        // An empty folder means the second handler uploaded and removed the file even though the
        // first one failed.
        waitFor(() -> files(olap).isEmpty() && Telemetries.isTelemetriesHandlingFinished());

        // The object key is the file name without its suffix, e.g. 123.<hex>.ongoing becomes
        // 123.<hex>.
        String finished = ongoing.getFileName().toString().replace(".ongoing", "");
        HttpURLConnection get = request("GET", S3_URL + "/" + bucket + "/olap/" + finished);
        // getInputStream throws an IOException for a 4xx answer, so a missing object fails the
        // test here.
        String uploaded = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The raw properties text, hence the key=value form and the uploaded text as failure
        // message.
        assertTrue(uploaded.contains("version=2.0") && uploaded.contains("count_subtask=,3"), uploaded);
    }

    /**
     * Only builds the connection; nothing is sent until a caller reads the response code or
     * stream.
     */
    private static HttpURLConnection request(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static List<Path> files(Path dir) {
        // Lists one level down; the stream is closed by try-with-resources because Files.list
        // holds the directory open.
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toList());
        } catch (IOException e) {
            // A missing folder raises NoSuchFileException, an IOException, so it reads as empty
            // and waitFor keeps polling.
            return List.of();
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), then asserts once more so a timeout fails
     * with an assertion instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
