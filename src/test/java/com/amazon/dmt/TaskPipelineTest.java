/*
 * Exercises the task endpoints of a running agent over REST, with a Greenplum/PostgreSQL source
 * and S3 storage. startAgent builds the source tables once and starts one agent shared by every
 * test: c_rows with awkward values, two LOB tables with and without a key, and c_long with
 * 3,000,000 rows. Each test uses its own task ids so they do not clash. A test creates a task from
 * TaskCalls.task JSON, starts it and polls with waitFor until an action reaches a state. It then
 * reads unit files under the work folder or objects in the bucket.
 */
package com.amazon.dmt;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import static com.amazon.dmt.TaskCalls.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The task jobs through the agent as it runs: REST calls on a Greenplum (PostgreSQL) source and the S3 stand-in.
 */
class TaskPipelineTest {
    static AgentProcess agent;
    static Path work;

    @BeforeAll
    static void startAgent() throws Exception {
        // The DROP lets a rerun start clean. Row 2 is NULL and row 3 an empty string, so the CSV
        // tests can tell \N from an empty field. Row 7 is an E'' string holding a real newline,
        // while row 6 keeps a literal backslash.
        sql("DROP TABLE IF EXISTS c_rows, c_lob, c_lob_nokey, c_long",
            "CREATE TABLE c_rows (id int PRIMARY KEY, name varchar(50), note varchar(50))",
            "INSERT INTO c_rows VALUES (1,'plain','a'), (2,NULL,'null name'), (3,'','empty'), (4,'say \"hi\"','quotes'),"
                + " (5,'a|b;c','delimiters'), (6,'back\\slash','backslash'), (7,E'two\\nlines','newline')",
            "CREATE TABLE c_lob (id int PRIMARY KEY, data bytea, body text)",
            "INSERT INTO c_lob VALUES (1, '\\xdeadbeef', 'text one'), (2, NULL, NULL)",
            "CREATE TABLE c_lob_nokey (data bytea, body text)",
            "INSERT INTO c_lob_nokey VALUES ('\\x0102', 'only row')",
            "CREATE TABLE c_long (id int PRIMARY KEY, payload varchar(200))",
            "INSERT INTO c_long SELECT g, md5(g::text) || repeat('x', 100) FROM generate_series(1, 3000000) g");
        // One agent for the whole class; stopAgent stops it after the last test.
        agent = TaskCalls.start("pipeline", 8260, Map.of());
        // Local folder under which unit files appear as agentc/<task>/<subtask>/unit_<n>.
        work = TaskCalls.work();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        TaskCalls.stop();
    }

    // ---- R7-R10, R13-R15 ----

    @Test
    void testTaskChecksTheTableOnTheSource() throws Exception {
        // agent.call returns the status code followed by the body, so tests match a prefix such as
        // 200 or search the text.
        assertTrue(agent.call("POST", "tasks/r7/actions/test", task("r7", "c_rows", "", "")).startsWith("200"));
        // c_missing is never created, so the check must fail with a 400.
        String missing = agent.call("POST", "tasks/r7m/actions/test", task("r7m", "c_missing", "", ""));
        assertTrue(missing.startsWith("400") && missing.contains("The metadata has no information about columns"), missing);
    }

    @Test
    void createdTaskIsValidatedAndIdsAreUnique() throws Exception {
        // 202 means the task was accepted; a second create with the same id is refused.
        assertTrue(agent.call("POST", "tasks/r8", task("r8", "c_rows", "", "")).startsWith("202"));
        assertTrue(agent.call("POST", "tasks/r8", task("r8", "c_rows", "", "")).contains("Duplicate task ID"));
        // A missing table is accepted at creation and only fails later in EXTRACT, whose messages
        // hold the reason.
        assertTrue(agent.call("POST", "tasks/r8m", task("r8m", "c_missing", "", "")).startsWith("202"));
        String reason = waitFor("r8m", "EXTRACT", "failed").get("messages").toString();
        assertTrue(reason.contains("The metadata has no information about columns"), reason);
        // A failed task cannot be started again.
        assertTrue(agent.call("POST", "tasks/r8m/actions/start", null).contains("Invalid task state: FAILED"));
    }

    @Test
    void startedTaskReportsItsActionsUntilDone() throws Exception {
        create("r9", task("r9", "c_rows", "", ""));
        assertTrue(agent.call("POST", "tasks/r9/actions/start", null).startsWith("200"));
        JsonNode extract = waitFor("r9", "EXTRACT", "completed");
        assertEquals("100%", extract.at("/progress/completed").asText());
        // c_rows has seven rows.
        assertEquals(7, extract.at("/progress/extractedRows").asLong());
        assertEquals("completed", waitFor("r9", "UPLOAD", "completed").get("state").asText());
    }

    @Test
    void restartExtractsAgainButNotAFilteredTask() throws Exception {
        create("r13", task("r13", "c_rows", "", ""));
        agent.call("POST", "tasks/r13/actions/start", null);
        waitFor("r13", "UPLOAD", "completed");
        // Deleting the chunk forces the restart to produce it again.
        Files.delete(unitFile("r13", 1, "chunk_1.csv.gz"));
        assertTrue(agent.call("GET", "tasks/r13/actions/restart", null).startsWith("200"));
        // Waits for unit 1's copy.sql before polling, so the status is read only after the
        // restarted run has written its unit again.
        eventually(() -> Files.exists(unitFile("r13", 1, "copy.sql")));
        waitFor("r13", "UPLOAD", "completed");
        // Nine lines: the header, seven rows, and one extra because row 7's value holds a newline
        // and so spans two lines.
        assertEquals(9, csv(unitFile("r13", 1, "chunk_1.csv.gz")).size());

        // A whereCondition makes the subtask filtered, and restart refuses such tasks.
        create("r13w", task("r13w", "c_rows", ",\"whereCondition\":\"id > 1\"", ""));
        agent.call("POST", "tasks/r13w/actions/start", null);
        waitFor("r13w", "EXTRACT", "completed");
        assertTrue(agent.call("GET", "tasks/r13w/actions/restart", null).contains("subtasks have filtering conditions"));
    }

    @Test
    void taskLogComesAsZip() throws Exception {
        // logMode makes the agent keep a task log that the log endpoint returns.
        create("r14", task("r14", "c_rows", "", ",\"logMode\":true"));
        agent.call("POST", "tasks/r14/actions/start", null);
        waitFor("r14", "EXTRACT", "completed");
        // A raw connection is used because the answer is a zip stream, not text.
        HttpURLConnection c = (HttpURLConnection) new URL(agent.url("tasks/r14/actions/log")).openConnection();
        assertEquals(200, c.getResponseCode());
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            String log = zip.getNextEntry().getName();
            assertTrue(log.contains("r14"), log);
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("c_rows"));
        }
        create("r14n", task("r14n", "c_rows", "", ""));
        String none = agent.call("GET", "tasks/r14n/actions/log", null);
        // Without logMode no log exists, and the endpoint answers 400.
        assertTrue(none.startsWith("400") && none.contains("The log file is not found"), none);
    }

    @Test
    void deleteRemovesTheTaskAndItsFiles() throws Exception {
        create("r15", task("r15", "c_rows", "", ""));
        agent.call("POST", "tasks/r15/actions/start", null);
        waitFor("r15", "UPLOAD", "completed");
        // Objects exist under the task's prefix before the delete, so the later empty check means
        // something.
        assertFalse(s3Keys("f/agentc/r15/").isEmpty());
        // Deletion is asynchronous, so its effects are awaited with eventually.
        assertTrue(agent.call("DELETE", "tasks/r15", null).startsWith("202"));
        eventually(() -> agent.call("GET", "tasks/r15/actions/status", null).contains("Task does not exists"));
        eventually(() -> !Files.exists(work.resolve("agentc/r15")) && s3Keys("f/agentc/r15/").isEmpty());
    }

    // ---- P1-P4, R11, R12 ----

    @Test
    void unsortedFileHoldsEveryRowWithNullsAndQuoting() throws Exception {
        create("p1", task("p1", "c_rows", "", ""));
        agent.call("POST", "tasks/p1/actions/start", null);
        waitFor("p1", "EXTRACT", "completed");
        // Fields are quoted and joined by |; NULL is an unquoted \N, an empty string is nothing,
        // and quotes and backslashes are escaped with a backslash. An embedded newline is a
        // backslash followed by a real line break, so row 7 spans two list entries.
        assertEquals(List.of(
                "\"id\"|\"name\"|\"note\"",
                "\"1\"|\"plain\"|\"a\"",
                "\"2\"|\\N|\"null name\"",
                "\"3\"||\"empty\"",
                "\"4\"|\"say \\\"hi\\\"\"|\"quotes\"",
                "\"5\"|\"a|b;c\"|\"delimiters\"",
                "\"6\"|\"back\\\\slash\"|\"backslash\"",
                "\"7\"|\"two\\", "lines\"|\"newline\""), csv(unitFile("p1", 1, "chunk_1.csv.gz")));
    }

    @Test
    void sortedFilteredMappedExtractionFollowsTheCopyParameters() throws Exception {
        // A Redshift target whose copyParameters set ; as delimiter, NULL as the null text and no
        // compression, so the chunk has no .gz suffix.
        String redshift = ",{\"type\":\"DB\",\"engine\":\"Redshift\",\"hostname\":\"127.0.0.1\",\"port\":5432,"
                + "\"database\":\"test\",\"credentials\":{\"username\":\"postgres\",\"password\":\"x\"},\"slices\":2,"
                + "\"copyParameters\":{\"delimiterChar\":\";\",\"nullValueReplacement\":\"NULL\","
                + "\"compressionMethod\":\"NO_COMPRESSION\",\"mandatory\":true}}";
        // The condition drops ids 6 and 7; the NOT LIKE matches every row but names the table
        // inside a literal as well as in a qualified column. The NEVER strategy is removed so
        // SORTING is the only one, and the Redshift target is inserted before the targets list
        // closes.
        create("p1s", task("p1s", "c_rows", ",\"orderBy\":\"id DESC\",\"whereCondition\":\"c_rows.id < 6 AND note NOT LIKE '%c_rows%'\","
                + "\"columnMappingRules\":[{\"sourceName\":\"name\",\"targetName\":\"full_name\"}]",
                ",\"sortingStrategy\":\"SORTING\"").replace("\"sortingStrategy\":\"NEVER\",", "")
                .replace("]},\"subTasks\"", redshift + "]},\"subTasks\""));
        agent.call("POST", "tasks/p1s/actions/start", null);
        waitFor("p1s", "EXTRACT", "completed");
        // Rows come in descending id order with name renamed to full_name. Row 5's ; is escaped
        // because it is now the delimiter, while | is not, and NULL replaces \N.
        assertEquals(List.of(
                "\"id\";\"full_name\";\"note\"",
                "\"5\";\"a|b\\;c\";\"delimiters\"",
                "\"4\";\"say \\\"hi\\\"\";\"quotes\"",
                "\"3\";;\"empty\"",
                "\"2\";NULL;\"null name\"",
                "\"1\";\"plain\";\"a\""), csv(unitFile("p1s", 1, "chunk_1.csv")));
        String copy = Files.readString(unitFile("p1s", 1, "copy.sql"));
        assertTrue(copy.contains("\"public\".\"c_rows\" (\"id\",\"full_name\",\"note\")"), copy);
        // The COPY reads the unit manifest at bucket/folder/agent/task/subtask/unit_1.
        assertTrue(copy.contains("FROM 's3://" + BUCKET + "/f/agentc/p1s/p1ss1/unit_1/unit.manifest'"), copy);
        assertTrue(copy.contains("DELIMITER ';' NULL AS 'NULL' IGNOREHEADER 1 REMOVEQUOTES ESCAPE;"), copy);
    }

    @Test
    void stoppedExtractionResumesWithoutLosingOrDoublingRows() throws Exception {
        // Sorted by id with only the EXTRACT action, so the files stay local for counting.
        create("p2", task("p2", "c_long", ",\"orderBy\":\"id\"", ",\"sortingStrategy\":\"SORTING\"")
                .replace("\"sortingStrategy\":\"NEVER\",", "").replace("\"EXTRACT\",\"UPLOAD\"", "\"EXTRACT\""));
        agent.call("POST", "tasks/p2/actions/start", null);
        // Three seconds in, extraction is partly done, which the check after the stop relies on.
        Thread.sleep(3000);
        assertTrue(agent.call("POST", "tasks/p2/actions/stop", null).startsWith("202"));
        JsonNode stopped = waitFor("p2", "EXTRACT", "stopped");
        assertTrue(stopped.at("/progress/extractedRows").asLong() < 3_000_000);
        assertTrue(agent.call("POST", "tasks/p2/actions/resume", null).startsWith("200"));
        waitFor("p2", "EXTRACT", "completed");
        Set<String> ids = new HashSet<>();
        long rows = 0;
        try (Stream<Path> files = Files.walk(work.resolve("agentc/p2"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".csv.gz")).collect(Collectors.toList())) {
                List<String> lines = csv(file);
                rows += lines.size() - 1;
                // The id is the text before the first |; c_long has no embedded newlines, so each
                // line after the header is one row.
                lines.stream().skip(1).forEach(line -> ids.add(line.substring(0, line.indexOf('|'))));
            }
        }
        // The row count rules out lost rows and the distinct-id count rules out doubled ones.
        assertEquals(3_000_000, rows);
        assertEquals(3_000_000, ids.size());
    }

    @Test
    void lobColumnsGoToTheirOwnObjects() throws Exception {
        // LOBs go to their own bucket folder named lobs.
        String lobTarget = ",\"lobS3BucketName\":\"" + BUCKET + "\",\"lobS3BucketFolder\":\"lobs\"";
        String json = task("p3", "c_lob", "", "").replace("\"extractLOBs\":false", "\"extractLOBs\":true")
                .replace("\"bucketFolder\":\"f\"", "\"bucketFolder\":\"f\"" + lobTarget);
        // Cuts the closing "]}" of the JSON and appends a second subtask for the keyless table
        // before closing the array and object again.
        create("p3", json.substring(0, json.length() - 2) + ",{\"id\":\"p3s2\",\"agentName\":\"agentc\",\"sourceDbName\":\"\","
                + "\"sourceSchemaName\":\"public\",\"sourceTableName\":\"c_lob_nokey\",\"targetSchemaName\":\"public\","
                + "\"targetTableName\":\"c_lob_nokey\"}]}");
        agent.call("POST", "tasks/p3/actions/start", null);
        // The four-argument waitFor waits on the lobState field of UPLOAD rather than the main
        // state.
        waitFor("p3", "UPLOAD", "lobState", "completed");
        List<String> rows = csv(unitFile("p3", 1, "chunk_1.csv.gz"));
        // After the id, each field is an S3 reference that s3Get resolves to the LOB bytes.
        String[] first = rows.get(1).split("\\|");
        assertEquals("\"1\"", first[0]);
        assertArrayEquals(new byte[] {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef}, s3Get(first[1]));
        assertEquals("text one", new String(s3Get(first[2]), StandardCharsets.UTF_8));
        // NULL LOBs leave empty fields, not \N.
        assertEquals("\"2\"||", rows.get(2));
        // The keyless table's subtask p3s2 has its own unit folder.
        String[] noKey = csv(work.resolve("agentc/p3/p3s2/unit_1/chunk_1.csv.gz")).get(1).split("\\|");
        assertArrayEquals(new byte[] {1, 2}, s3Get(noKey[0]));
        assertEquals("only row", new String(s3Get(noKey[1]), StandardCharsets.UTF_8));
    }

    @Test
    void uploadPutsUnitsManifestAndCopySqlOnS3AndDropsLocalFiles() throws Exception {
        // With keepFilesOnLocal false, the unit folder must vanish after upload.
        create("p4", task("p4", "c_rows", "", "").replace("\"keepFilesOnLocal\":true", "\"keepFilesOnLocal\":false"));
        agent.call("POST", "tasks/p4/actions/start", null);
        waitFor("p4", "UPLOAD", "completed");
        String unit = "f/agentc/p4/p4s1/unit_1/";
        // Five keys: the subtask JSON, statistic.json, and the chunk, copy.sql and manifest of
        // unit 1.
        eventually(() -> s3Keys("f/agentc/p4/").size() == 5 && !Files.exists(work.resolve("agentc/p4/p4s1/unit_1")));
        assertEquals(List.of("f/agentc/p4/p4s1/p4s1.json", "f/agentc/p4/p4s1/statistic.json", unit + "chunk_1.csv.gz",
                unit + "copy.sql", unit + "unit.manifest"), s3Keys("f/agentc/p4/"));
        JsonNode manifest = JSON.readTree(s3Get("s3://" + BUCKET + "/" + unit + "unit.manifest"));
        assertEquals("s3://" + BUCKET + "/" + unit + "chunk_1.csv.gz", manifest.at("/entries/0/url").asText());
        // Decompressed from S3, the chunk still has nine lines: header, seven rows, one split row.
        assertEquals(9, lines(new GZIPInputStream(new ByteArrayInputStream(s3Get("s3://" + BUCKET + "/" + unit + "chunk_1.csv.gz")))).size());
    }

    @Test
    void eachTaskEndpointKeepsToItsStates() throws Exception {
        create("st", task("st", "c_rows", "", ""));
        // A created task can neither be resumed nor restarted.
        assertTrue(agent.call("POST", "tasks/st/actions/resume", null).contains("Invalid task state: CREATED"));
        assertTrue(agent.call("GET", "tasks/st/actions/restart", null).contains("Invalid task state: CREATED"));
        assertTrue(agent.call("POST", "tasks/st/actions/start", null).startsWith("200"));
        waitFor("st", "UPLOAD", "completed");
        // A completed task cannot be started again, but resume is still accepted.
        assertTrue(agent.call("POST", "tasks/st/actions/start", null).contains("Invalid task state: COMPLETED"));
        assertTrue(agent.call("POST", "tasks/st/actions/resume", null).startsWith("200"));
    }
}
