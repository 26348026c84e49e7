/*
 * Shared helpers for the pipeline tests. start launches one agent and keeps it and its work folder
 * in static references that every other helper reads, so start must come before create, waitFor or
 * unitFile, and stop must follow. task builds task JSON with one subtask on agentc that reads and
 * writes the same table. create posts that JSON and waits for the agent's log line, and waitFor
 * polls the status JSON. The rest read result files, run SQL on the test database and reach the S3
 * endpoint with raw HTTP.
 */
package com.amazon.dmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Task calls of the pipeline tests: one agent (registered as "agentc"), tables in the "test" database, the S3
 * stand-in on http://127.0.0.1:9000.
 */
public final class TaskCalls {
    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/test";
    public static final String S3 = "http://127.0.0.1:9000";
    public static final String BUCKET = "c-pipeline";
    public static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Holds a single agent: a second start replaces the first, and stop then closes only the
     * latest.
     */
    static final AtomicReference<AgentProcess> AGENT = new AtomicReference<>();
    static final AtomicReference<Path> WORK = new AtomicReference<>();

    private TaskCalls() {
    }

    /** Starts an agent with these settings (and JVM options) in a new /tmp/C-* folder and registers it. */
    public static AgentProcess start(String name, int port, Map<String, String> settings, String... jvmOptions) throws Exception {
        Path dir = Files.createTempDirectory("C-" + name);
        // unitFile resolves below this work folder, and stop deletes from its parent, the whole
        // temporary folder.
        WORK.set(dir.resolve("work"));
        AGENT.set(AgentProcess.start(List.of(jvmOptions), AgentProcess.writeSettings(dir, port, settings), port));
        // The FS folder must exist before the agent is registered with it as a target.
        Files.createDirectories(dir.resolve("fs"));
        // The bucket PUT's answer is ignored, so a bucket left from an earlier run does no harm.
        s3("PUT", BUCKET);
        assertTrue(AGENT.get().call("POST", "agents/c1/actions/register", "{\"id\":\"c1\",\"name\":\"agentc\",\"endpoints\":"
                + "{\"target\":[{\"type\":\"FS\",\"location\":\"" + dir.resolve("fs") + "\"}]}}").startsWith("200"));
        return AGENT.get();
    }

    /** Stops the agent and removes its folder. */
    public static void stop() throws Exception {
        // Without a prior start there is nothing to close or delete.
        if (AGENT.get() != null) {
            AGENT.get().close();
            try (Stream<Path> files = Files.walk(WORK.get().getParent())) {
                // Reverse order deletes files before their folders; a failed File.delete returns
                // false and is ignored.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    public static Path work() {
        return WORK.get();
    }


    /**
     * taskExtra lands right after logMode and subTaskExtra at the end of the subtask, so both must
     * start with a comma or be empty. The subtask id is id plus s1. Callers edit the result with
     * replace on exact substrings such as "sortingStrategy":"NEVER",, so a change to this layout
     * silently breaks those edits.
     */
    public static String task(String id, String table, String subTaskExtra, String taskExtra) {
        return "{\"id\":\"" + id + "\",\"modes\":[\"EXTRACT\",\"UPLOAD\"],\"sortingStrategy\":\"NEVER\",\"extractLOBs\":false,"
                + "\"keepFilesOnLocal\":true,\"keepFilesOnS3\":true,\"logMode\":false" + taskExtra + ","
                + "\"endpoints\":{\"source\":{\"type\":\"DB\",\"hostname\":\"127.0.0.1\",\"port\":5432,\"database\":\"test\","
                + "\"engine\":\"Greenplum\",\"credentials\":{\"username\":\"postgres\",\"password\":\"x\"}},"
                + "\"target\":[{\"type\":\"S3\",\"bucketName\":\"" + BUCKET + "\",\"bucketFolder\":\"f\",\"region\":\"us-east-1\","
                + "\"endpointUrl\":\"" + S3 + "\",\"credentials\":{\"accessKeyId\":\"S3RVER\",\"secretAccessKey\":\"S3RVER\"}}]},"
                + "\"subTasks\":[{\"id\":\"" + id + "s1\",\"agentName\":\"agentc\",\"sourceDbName\":\"\",\"sourceSchemaName\":\"public\","
                + "\"sourceTableName\":\"" + table + "\",\"targetSchemaName\":\"public\",\"targetTableName\":\"" + table + "\""
                + subTaskExtra + "}]}";
    }

    public static void create(String id, String json) throws Exception {
        String answer = AGENT.get().call("POST", "tasks/" + id, json);
        // A created task answers 202. The log line names subtask id plus s1, which only fits tasks
        // built by task.
        assertTrue(answer.startsWith("202"), answer);
        eventually(() -> AGENT.get().log().contains("Subtask " + id + "s1 was created successfully."));
    }

    /**
     * Checks before the first sleep, then every 300 ms for up to 120 seconds. An exception thrown
     * by the check ends the wait at once.
     */
    public static void eventually(Check check) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!check.done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(300);
        }
    }

    public interface Check {
        boolean done() throws Exception;
    }

    /** Polls the status until every subtask's action of this mode has the state; returns the first subtask's. */
    public static JsonNode waitFor(String id, String mode, String state) throws Exception {
        return waitFor(id, mode, "state", state);
    }

    /**
     * The answer is read as a three-character status code and one separator, so substring(4)
     * leaves the JSON body. Each poll clears found. It fails as soon as any action of the mode has
     * another value in field, where a missing field reads as an empty string. A subtask without
     * that mode is skipped, but if no subtask has it the wait times out.
     */
    public static JsonNode waitFor(String id, String mode, String field, String state) throws Exception {
        JsonNode[] found = new JsonNode[1];
        eventually(() -> {
            String answer = AGENT.get().call("GET", "tasks/" + id + "/actions/status", null);
            found[0] = null;
            for (JsonNode subTask : JSON.readTree(answer.substring(4)).path("subTasks")) {
                for (JsonNode action : subTask.get("actions")) {
                    if (mode.equals(action.get("mode").asText())) {
                        if (!state.equals(action.path(field).asText())) {
                            return false;
                        }
                        // Keeps the first matching action, which is the one returned.
                        found[0] = found[0] == null ? action : found[0];
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static Path unitFile(String task, int unit, String file) {
        // For task r13 and unit 1 this is work/agentc/r13/r13s1/unit_1/file.
        return WORK.get().resolve("agentc/" + task + "/" + task + "s1/unit_" + unit + "/" + file);
    }

    public static List<String> csv(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            // Decompresses only when the name ends in .gz.
            return lines(file.toString().endsWith(".gz") ? new GZIPInputStream(in) : in);
        }
    }

    public static List<String> lines(InputStream in) throws IOException {
        // split drops trailing empty strings, so a final newline adds no line. A newline inside a
        // value splits that row. With c_rows that gives 9 lines: the header, 7 rows, and one extra
        // for row 7.
        return List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
    }

    public static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "postgres", ""); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    public static byte[] s3(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(S3 + "/" + path).openConnection();
        c.setRequestMethod(method);
        // Answers of 400 and up are read from the error stream, which may be null, so HTTP errors
        // return bytes instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    public static byte[] s3Get(String cell) throws IOException {
        return s3("GET", cell.replace("\"", "").replace("s3://", ""));
    }

    public static List<String> s3Keys(String prefix) throws IOException {
        // Lists with list-type=2 and picks every Key element by regex, in the order the listing
        // returns them; the prefix is not URL-encoded.
        Matcher m = Pattern.compile("<Key>([^<]*)</Key>").matcher(
                new String(s3("GET", BUCKET + "?list-type=2&prefix=" + prefix), StandardCharsets.UTF_8));
        List<String> keys = new ArrayList<>();
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }
}
