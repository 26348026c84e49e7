/*
 * Starts an agent whose extractor.out.file.size is FILE_SIZE over the 150,000-row table c_roll and
 * checks how extraction splits output: two chunk files per unit, manifests that list them, each
 * row once, and file sizes near the limit. Another test points a task at a bucket that does not
 * exist yet, waits for the log line of the first upload attempt, creates the bucket and expects
 * the upload to complete. The last test needs no agent: a dynamic proxy stands in for AmazonS3 and
 * returns prepared listing pages so S3Tools.getListObjects can be checked to join them.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.AgentProcess;
import com.amazon.dmt.TaskCalls;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.amazon.dmt.TaskCalls.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Rules the extraction and upload rest on, through the running agent: file rolling into units and the retry of a
 * failed upload; and the paging of an S3 listing.
 */
class ExtractionRulesTest {
    /**
     * Passed to the agent as the rolling size and used as the bound in the size assertions.
     */
    static final long FILE_SIZE = 1_000_000;
    static final int ROWS = 150_000;
    static AgentProcess agent;

    @BeforeAll
    static void startAgent() throws Exception {
        // Each payload is three 32-character md5 strings, 96 characters, so the table is large
        // enough to roll several files.
        sql("DROP TABLE IF EXISTS c_roll",
            "CREATE TABLE c_roll (id int PRIMARY KEY, payload varchar(200))",
            "INSERT INTO c_roll SELECT g, md5(g::text) || md5((g + 1)::text) || md5((g + 2)::text) FROM generate_series(1, " + ROWS + ") g");
        agent = TaskCalls.start("rules", 8262, Map.of("extractor.out.file.size", Long.toString(FILE_SIZE)));
    }

    @AfterAll
    static void stopAgent() throws Exception {
        TaskCalls.stop();
    }

    @Test
    void filesRollAtTheFileSizeAndUnitsHoldSliceCountFiles() throws Exception {
        // slices 2 makes each unit hold two chunk files.
        String redshift = ",{\"type\":\"DB\",\"engine\":\"Redshift\",\"hostname\":\"127.0.0.1\",\"port\":5432,\"database\":\"test\","
                + "\"credentials\":{\"username\":\"postgres\",\"password\":\"x\"},\"slices\":2,\"copyParameters\":{\"mandatory\":true}}";
        // The same checks run for the unsorted and the sorted strategy.
        for (String sorting : new String[] {"NEVER", "SORTING"}) {
            String id = "roll" + sorting.toLowerCase();
            // Ids rollnever and rollsorting; only EXTRACT runs, so the files stay local.
            create(id, task(id, "c_roll", ",\"orderBy\":\"id\"", "").replace("\"NEVER\"", "\"" + sorting + "\"")
                    .replace("\"EXTRACT\",\"UPLOAD\"", "\"EXTRACT\"").replace("]},\"subTasks\"", redshift + "]},\"subTasks\""));
            agent.call("POST", "tasks/" + id + "/actions/start", null);
            waitFor(id, "EXTRACT", "completed");

            Path subTask = work().resolve("agentc/" + id + "/" + id + "s1");
            List<Path> units;
            try (Stream<Path> list = Files.list(subTask)) {
                // The sorted list is used only for its size; the loop builds unit_<n> by number,
                // because sorting names would put unit_10 before unit_2.
                units = list.filter(Files::isDirectory).sorted().collect(Collectors.toList());
            }
            assertTrue(units.size() > 1, sorting + ": " + units);
            Set<String> ids = new HashSet<>();
            List<Long> sizes = new ArrayList<>();
            for (int n = 1; n <= units.size(); n++) {
                Path unit = subTask.resolve("unit_" + n);
                List<String> chunks;
                try (Stream<Path> list = Files.list(unit)) {
                    chunks = list.map(p -> p.getFileName().toString()).filter(f -> f.startsWith("chunk_")).sorted()
                            .collect(Collectors.toList());
                }
                // && binds before ||: every unit has two chunks, except the last, which may have
                // one.
                assertTrue(chunks.size() == 2 || n == units.size() && chunks.size() == 1, sorting + " unit " + n + ": " + chunks);
                JsonNode manifest = JSON.readTree(unit.resolve("unit.manifest").toFile());
                List<String> listed = new ArrayList<>();
                // Keeps only the file name after the last slash of each manifest URL.
                manifest.get("entries").forEach(e -> listed.add(e.get("url").asText().replaceAll(".*/", "")));
                assertEquals(chunks, listed.stream().sorted().collect(Collectors.toList()));
                for (String chunk : chunks) {
                    sizes.add(Files.size(unit.resolve(chunk)));
                    // Set.add returns false for an id already seen, so a repeated row fails here.
                    csv(unit.resolve(chunk)).stream().skip(1).forEach(line -> assertTrue(ids.add(line.substring(0, line.indexOf('|')))));
                }
            }
            assertEquals(ROWS, ids.size(), sorting);
            // A file rolls once it reaches the size; only the last file of each writer (three row processors
            // unsorted, one sorted) may stay below it.
            assertTrue(sizes.stream().filter(size -> size < FILE_SIZE).count() <= 3, sorting + ": " + sizes);
            // No file may reach twice the limit, so a file rolls soon after passing it.
            assertTrue(sizes.stream().allMatch(size -> size < 2 * FILE_SIZE), sorting + ": " + sizes);
        }
    }

    @Test
    void failedUploadIsRetriedUntilTheBucketExists() throws Exception {
        // The time-based name keeps the bucket from existing beforehand, even from an earlier run.
        String bucket = "c-retry-" + System.currentTimeMillis();
        create("retry", task("retry", "c_roll", "", "").replace("\"bucketName\":\"" + BUCKET + "\"", "\"bucketName\":\"" + bucket + "\""));
        agent.call("POST", "tasks/retry/actions/start", null);
        // The unit's upload fails while the bucket is missing and is queued again 30 s later.
        eventually(() -> agent.log().contains("Uploading to Redshift. Attempt #1, unit SubTaskUnit{subTaskId=retrys1,id=1}"));
        // Creating the bucket lets the queued retry succeed.
        s3("PUT", bucket);
        waitFor("retry", "UPLOAD", "completed");
    }

    @Test
    void aListingHoldsTheObjectsOfEveryPage() {
        List<ObjectListing> pages = new ArrayList<>();
        // Three pages of one key each.
        for (String key : List.of("f/1", "f/2", "f/3")) {
            ObjectListing page = new ObjectListing();
            S3ObjectSummary summary = new S3ObjectSummary();
            summary.setKey(key);
            page.getObjectSummaries().add(summary);
            pages.add(page);
        }
        // the client answers an empty batch after the last page
        pages.add(new ObjectListing());
        Iterator<ObjectListing> answers = pages.iterator();
        // Every call on the proxy, whatever the method, returns the next prepared page.
        AmazonS3 s3 = (AmazonS3) Proxy.newProxyInstance(AmazonS3.class.getClassLoader(), new Class<?>[] {AmazonS3.class},
                (proxy, method, args) -> answers.next());
        // Keys from all three pages, in page order, must appear in one listing.
        assertEquals(List.of("f/1", "f/2", "f/3"), S3Tools.getListObjects(s3, "b", "f").getObjectSummaries().stream()
                .map(S3ObjectSummary::getKey).collect(Collectors.toList()));
    }
}
