/*
 * Runs a live agent against a local PostgreSQL server and S3 endpoint. Each test drops and
 * recreates the copy_task_src and copy_task_target databases, creates the bucket, starts the agent
 * on PORT, registers it and posts task t1. It then polls the status JSON until a regular
 * expression matches and reads the loaded rows back from the target database. The JSON from task
 * and subTask names the same databases that sql and rows address, so those names must change
 * together. A task is started only after its EXTRACT action reports created.
 */
package com.amazon.dmt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * P5 through the program: a task extracts a PostgreSQL table, uploads it to the S3 stand-in and copies it into
 * PostgreSQL behind the Redshift stand-in. The second subtask's target column is too narrow for one value, which the COPY
 * action reports.
 */
class CopyTaskTest {
    /**
     * Both createBucket and the task's S3 target read this one value, so they always address the
     * same server; the system property overrides the default.
     */
    static final String S3 = System.getProperty("redshift.stub.s3.endpoint", "http://127.0.0.1:9000");
    /**
     * Both tests start their agent on this one port, so they must not run at the same time.
     */
    static final int PORT = 8310;

    /**
     * Row 2's name, pipe|quote"back\, is 16 characters. That is too long for narrow's VARCHAR(10),
     * while row 3's name (line, newline, break) is exactly 10 and fits. So only row 2 is rejected.
     * The notes set a real NULL, an empty string, and the literal texts \N and NULL, which the
     * pipe-delimited files must keep apart.
     */
    @Test
    void copyTaskLoadsTheSourceRowsAndReportsARejectedRow() throws Exception {
        // DROP DATABASE cannot run inside a transaction block; sql's new connection is in
        // auto-commit mode, as JDBC connections start.
        sql("test", "DROP DATABASE IF EXISTS copy_task_src", "CREATE DATABASE copy_task_src",
                "DROP DATABASE IF EXISTS copy_task_target", "CREATE DATABASE copy_task_target");
        sql("copy_task_src", "CREATE TABLE public.src (id INTEGER, name VARCHAR(40), note VARCHAR(20))",
                "INSERT INTO public.src VALUES (1, 'plain', NULL), (2, 'pipe|quote\"back\\', ''),"
                        + " (3, E'line\\nbreak', '\\N'), (4, 'short', 'NULL')");
        sql("copy_task_target", "CREATE TABLE public.dst (id INTEGER, name VARCHAR(40), note VARCHAR(20))",
                "CREATE TABLE public.narrow (id INTEGER, name VARCHAR(10), note VARCHAR(20))");
        // An existing bucket is no failure here, so reruns reuse it.
        createBucket();
        Path dir = Files.createTempDirectory("copy-task");
        // Try-with-resources closes the agent even when an assertion fails; the settings file is
        // written into the fresh temporary folder with no extra entries.
        try (AgentProcess agent = AgentProcess.start(AgentProcess.writeSettings(dir, PORT, Map.of()), PORT)) {
            // The registered name copyagent is the agentName every subTask carries, which is how
            // the subtasks find this agent.
            assertTrue(agent.call("POST", "agents/a1/actions/register", "{\"id\":\"a1\",\"name\":\"copyagent\","
                    + "\"endpoints\":{\"target\":[{\"type\":\"FS\",\"location\":\"" + dir.resolve("out") + "\"}]}}").startsWith("2"));
            // Both subtasks read public.src and differ only in the target table, with two slices
            // on the Redshift target.
            String task = task(2, subTask("st1", "dst") + "," + subTask("st2", "narrow"));
            assertTrue(agent.call("POST", "tasks/t1", task).startsWith("2"), agent.log());
            // The pattern assumes the status JSON is pretty-printed with " : " between keys and
            // values; \s* spans the line break between mode and state.
            waitFor(agent, "\"mode\" : \"EXTRACT\",\\s*\"state\" : \"created\"", 60);
            assertTrue(agent.call("POST", "tasks/t1/actions/start", "{}").startsWith("2"), agent.log());

            // DOTALL lets .*? run across lines from the st1 entry to a completed COPY state; the
            // matching status is kept for the assertion message.
            String status = waitFor(agent, "\"id\" : \"st1\".*?\"mode\" : \"COPY\",\\s*\"state\" : \"completed\"", 120);
            // getString gives null for the SQL NULL in row 1, and string concatenation prints it
            // as "null". Row 2's empty note stays empty, and rows 3 and 4 keep the texts \N and
            // NULL rather than becoming NULL.
            assertEquals(List.of("1|plain|null", "2|pipe|quote\"back\\|", "3|line\nbreak|\\N", "4|short|NULL"),
                    rows("dst"), status);

            status = waitFor(agent, "st2/unit_1/chunk_1\\.csv\\.gz, line 3, column name, value 'pipe\\|quote", 120);
            // The rejected row makes the whole COPY into narrow load nothing.
            assertEquals(List.of(), rows("narrow"), status);
            agent.call("POST", "tasks/t1/actions/stop", "{}"); // its retry would hold up the agent's shutdown

            // restart truncates the target and copies again
            sql("copy_task_target", "INSERT INTO public.dst VALUES (99, 'stale', NULL)");
            // Starts empty so the later startsWith check is false until a 200 answer arrives.
            String restart = "";
            // The restart is retried every 500 ms for up to 30 seconds until it answers 200.
            for (long end = System.currentTimeMillis() + 30_000; !restart.startsWith("200") && System.currentTimeMillis() < end; Thread.sleep(500)) {
                restart = agent.call("GET", "tasks/t1/actions/restart", null);
            }
            assertTrue(restart.startsWith("200"), restart);
            // With the stale row the table holds five rows. Polling for exactly four rows can end
            // only after the table was emptied and refilled.
            List<String> dst = rows("dst");
            for (long end = System.currentTimeMillis() + 120_000; dst.size() != 4 && System.currentTimeMillis() < end; Thread.sleep(500)) {
                dst = rows("dst");
            }
            // The exact list also proves row 99 is gone.
            assertEquals(List.of("1|plain|null", "2|pipe|quote\"back\\|", "3|line\nbreak|\\N", "4|short|NULL"), dst, agent.log());
            agent.call("POST", "tasks/t1/actions/stop", "{}");
        }
    }

    /**
     * Units are handed on to upload and copy while the extraction runs: with one slice (or three) the last unit of a
     * table of some thousand rows is copied before the extraction reports COMPLETED, and finalizing must follow then.
     */
    @Test
    void copyTaskFinalizesWhenTheExtractionCompletesAfterTheLastUnitIsCopied() throws Exception {
        sql("test", "DROP DATABASE IF EXISTS copy_task_src", "CREATE DATABASE copy_task_src",
                "DROP DATABASE IF EXISTS copy_task_target", "CREATE DATABASE copy_task_target");
        sql("copy_task_src", "CREATE TABLE public.src AS SELECT g AS id, 'row ' || g AS name, NULL::VARCHAR(20) AS note"
                + " FROM generate_series(1, 5000) g");
        sql("copy_task_target", "CREATE TABLE public.dst (id INTEGER, name VARCHAR(40), note VARCHAR(20))");
        createBucket();
        Path dir = Files.createTempDirectory("copy-task");
        try (AgentProcess agent = AgentProcess.start(AgentProcess.writeSettings(dir, PORT, Map.of()), PORT)) {
            agent.call("POST", "agents/a1/actions/register", "{\"id\":\"a1\",\"name\":\"copyagent\","
                    + "\"endpoints\":{\"target\":[{\"type\":\"FS\",\"location\":\"" + dir.resolve("out") + "\"}]}}");
            assertTrue(agent.call("POST", "tasks/t1", task(1, subTask("st1", "dst"))).startsWith("2"), agent.log());
            waitFor(agent, "\"mode\" : \"EXTRACT\",\\s*\"state\" : \"created\"", 60);
            assertTrue(agent.call("POST", "tasks/t1/actions/start", "{}").startsWith("2"), agent.log());
            String status = waitFor(agent, "\"mode\" : \"COPY\",\\s*\"state\" : \"completed\"", 120);
            assertEquals(5000, rows("dst").size(), status);
        }
    }

    /**
     * Path-style access with a fixed region and static credentials suits a local endpoint. Any
     * RuntimeException is ignored, so a server that cannot be reached shows up only when the
     * task's upload or copy fails.
     */
    static void createBucket() {
        try {
            AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER")))
                    .build().createBucket("copy-task");
        } catch (RuntimeException exists) {
            // made by an earlier run
        }
    }

    /** Task t1: extract, upload and copy from copy_task_src into copy_task_target with this slice count. */
    static String task(int slices, String subTasks) {
        // Extract, upload and copy run in that order of modes with no sorting, and files stay both
        // locally and on S3. The targets are the S3 bucket copy-task, folder f, and a Redshift
        // database on the same PostgreSQL server. COPY is set to a pipe delimiter and GZIP,
        // matching the chunk_1.csv.gz name in the first test's rejection message.
        return "{\"id\":\"t1\",\"modes\":[\"EXTRACT\",\"UPLOAD\",\"COPY\"],\"sortingStrategy\":\"NEVER\","
                + "\"keepFilesOnLocal\":true,\"keepFilesOnS3\":true,\"endpoints\":{"
                + "\"source\":{\"type\":\"DB\",\"hostname\":\"127.0.0.1\",\"port\":5432,\"database\":\"copy_task_src\","
                + "\"engine\":\"Greenplum\",\"credentials\":{\"username\":\"postgres\",\"password\":\"\"}},"
                + "\"target\":[{\"type\":\"S3\",\"bucketName\":\"copy-task\",\"bucketFolder\":\"f\",\"region\":\"us-east-1\","
                + "\"endpointUrl\":\"" + S3 + "\",\"credentials\":{\"accessKeyId\":\"S3RVER\",\"secretAccessKey\":\"S3RVER\"}},"
                + "{\"type\":\"DB\",\"engine\":\"Redshift\",\"hostname\":\"127.0.0.1\",\"port\":5432,\"database\":\"copy_task_target\","
                + "\"credentials\":{\"username\":\"postgres\",\"password\":\"\"},\"slices\":" + slices + ","
                + "\"copyParameters\":{\"delimiterChar\":\"|\",\"compressionMethod\":\"GZIP\",\"mandatory\":true}}]},"
                + "\"subTasks\":[" + subTasks + "]}";
    }

    /**
     * Every subtask reads public.src; only the id and target table vary. agentName must stay
     * copyagent to match the registration.
     */
    static String subTask(String id, String table) {
        return "{\"id\":\"" + id + "\",\"agentName\":\"copyagent\",\"sourceDbName\":\"\",\"sourceSchemaName\":\"public\","
                + "\"sourceTableName\":\"src\",\"targetSchemaName\":\"public\",\"targetTableName\":\"" + table + "\"}";
    }

    /** Polls the task status until it matches the pattern; returns it. */
    static String waitFor(AgentProcess agent, String pattern, int seconds) throws Exception {
        // Starts empty so the timeout message always has a status string, even when the loop never
        // polls.
        String status = "";
        // Polls every 500 ms until the deadline computed in milliseconds; seconds * 1000L avoids
        // int overflow.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            status = agent.call("GET", "tasks/t1/actions/status", null);
            // DOTALL lets . match across the pretty-printed lines, and find accepts a match
            // anywhere in the answer.
            if (java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.DOTALL).matcher(status).find()) {
                return status;
            }
        }
        // The last status and the agent log go into the failure, so a timeout shows how far the
        // task got.
        throw new AssertionError("status did not match " + pattern + ": " + status + "\n" + agent.log());
    }

    /**
     * Runs the statements in order on one connection to the named database; the first failure
     * throws and skips the rest.
     */
    static void sql(String db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Always reads copy_task_target. ORDER BY id gives a stable order, and each row becomes
     * id|name|note with SQL NULL shown as null. The table name is pasted into the SQL text.
     */
    static List<String> rows(String table) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/copy_task_target", "postgres", "");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM public." + table + " ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
        }
        return rows;
    }
}
