/*
 * Drives the Redshift copying, finalizing and cleaning tasks directly, against a PostgreSQL
 * database reached through the Redshift JDBC driver, with the unit files kept in a local S3
 * endpoint. setUp creates the database if it is missing, loads the driver jars into a new context
 * class loader, builds the connection pool and the S3 client and makes the bucket; tearDown closes
 * the pool and puts the old class loader back. Before each test, tables() drops every staging
 * table the tests use and recreates an empty t1. The unit fixture compresses a chunk, uploads it
 * with its manifest and returns the matching SubTaskUnit, and copying() wraps it in a task with
 * chosen postponing thresholds. The tests then check the task state and read the tables back
 * through rows() and exists().
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.AgentProcess;
import com.amazon.dmt.DmtObjectMapper;
import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.logs.LogWrapper;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The copy tasks against PostgreSQL behind the Redshift stand-in driver, with the units on the S3 stand-in.
 */
class RedshiftTasksTest {
    /**
     * The endpoint comes from a system property and falls back to a local address.
     */
    static final String S3 = System.getProperty("redshift.stub.s3.endpoint", "http://127.0.0.1:9000");
    static final String DB = "redshift_tasks_test";
    static final String BUCKET = "redshift-tasks-test";
    /**
     * Quoted column list given to every SubTaskUnit; it matches the three columns of t1.
     */
    static final String HEADER = "(\"id\",\"name\",\"note\")";

    static DataSource dataSource;
    static AmazonS3 s3;
    /**
     * The class loader that was current before setUp, restored in tearDown.
     */
    static ClassLoader contextLoader;
    /**
     * Raised on every unit() call, so each uploaded unit gets its own S3 folder; it is static, so
     * the numbers keep growing across the tests of one run.
     */
    static int unitNo;

    @BeforeAll
    static void setUp() throws Exception {
        // Writing the value back means the property is always set for any code that reads it, even
        // when it was not given on the command line.
        System.setProperty("redshift.stub.s3.endpoint", S3);
        // The plain PostgreSQL driver connects to the existing test database, since PostgreSQL has
        // no CREATE DATABASE IF NOT EXISTS and the target database may not exist yet.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + DB + "'")) {
            if (!rs.next()) {
                s.execute("CREATE DATABASE " + DB);
            }
        }
        contextLoader = Thread.currentThread().getContextClassLoader();
        // The driver jars are added through a child of the old context loader, so the pool, which
        // gets the driver only by class name, can load it.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
                new URL[] {new File(AgentProcess.redshiftDriverJars()).toURI().toURL()}, contextLoader));
        PoolProperties p = new PoolProperties();
        p.setDriverClassName("com.amazon.redshift.jdbc42.Driver");
        p.setUrl("jdbc:redshift://127.0.0.1:5432/" + DB);
        p.setUsername("postgres");
        p.setPassword("");
        dataSource = new DataSource(p);
        // Path-style access keeps the bucket in the URL path, since a bare IP endpoint cannot take
        // a bucket as a host name prefix.
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).disableChunkedEncoding()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
        try {
            // Every RuntimeException is ignored here, not only one that says the bucket already
            // exists.
            s3.createBucket(BUCKET);
        } catch (RuntimeException exists) {
            // made by an earlier run
        }
    }

    @AfterAll
    static void tearDown() {
        dataSource.close();
        Thread.currentThread().setContextClassLoader(contextLoader);
    }

    @BeforeEach
    void tables() throws Exception {
        // Each test starts with an empty t1 and with neither the task's own staging table nor the
        // other one in place.
        sql("DROP TABLE IF EXISTS public.\"_tmp_st1\", public.\"_tmp_other\", public.t1",
                "CREATE TABLE public.t1 (id INTEGER, name VARCHAR(40), note TEXT)");
    }

    // ---- the COPY statement matches the file format the extraction writes ----

    @ParameterizedTest
    @CsvSource(delimiterString = "/", value = {"GZIP/|/", "BZIP2/,/NULL", "NO_COMPRESSION/;/\\N"})
    void copyLoadsEveryValueAsWritten(String compression, String delimiter, String nullValue) throws Exception {
        String d = delimiter;
        // An empty third CSV column arrives as null; the file then marks nulls with \N, and the
        // replacement set below is "".
        String n = nullValue == null ? "\\N" : nullValue;
        // Row 1 escapes the delimiter, quotes and a backslash and ends in the unquoted null
        // marker; row 2 has an escaped line break and an empty last field; row 3 quotes text that
        // looks like the null markers. The trailing "" ends the file with a newline.
        String file = String.join("\n",
                "\"id\"" + d + "\"name\"" + d + "\"note\"",
                "\"1\"" + d + "\"de\\" + d + "lim \\\"q\\\" back\\\\\"" + d + n,
                "\"2\"" + d + "\"line\\\nbreak\"" + d,
                "\"3\"" + d + "\"\\\\N\"" + d + "\"NULL\"", "");
        // Reading the parameters from JSON sends the delimiter and compression through the same
        // mapping a task configuration uses.
        CopyParameters parameters = DmtObjectMapper.createDefaultMapper().readValue(String.format(
                "{\"delimiterChar\":\"%s\",\"compressionMethod\":\"%s\",\"mandatory\":true}", d, compression),
                CopyParameters.class);
        parameters.setNullValueReplacement(nullValue == null ? "" : nullValue);

        // Thresholds of 5 copies and 100 staging tables are high enough that the task is never
        // postponed.
        RedshiftCopyingTaskV2 task = copying(unit(parameters, file), parameters, 5, 100);
        task.run();

        assertEquals(ProcessingState.COMPLETED, task.getState(), String.valueOf(task.getException()));
        // The rows are read from the staging table, not t1: the unquoted marker becomes null, the
        // empty field stays "", and the quoted \N and NULL stay literal text.
        assertEquals(List.of("1|de" + d + "lim \"q\" back\\|null", "2|line\nbreak|", "3|\\N|NULL"), rows("\"_tmp_st1\""));
    }

    @Test
    void rejectedRowFailsTheCopyAndIsReported() throws Exception {
        CopyParameters parameters = new CopyParameters();
        parameters.setNullValueReplacement("");
        // The third line has the id 'x2', which cannot load into an INTEGER column.
        SubTaskUnit unit = unit(parameters, "\"id\"|\"name\"|\"note\"\n\"1\"|\"a\"|\"b\"\n\"x2\"|\"c\"|\"d\"\n");

        RedshiftCopyingTaskV2 task = copying(unit, parameters, 5, 100);
        task.run();

        assertEquals(ProcessingState.FAILED, task.getState());
        String errors = task.getLoadErrors();
        assertTrue(errors.matches("s3://" + BUCKET + "/f/agent/task/st1/unit_\\d+/chunk_1\\.csv\\.gz, line 3, column id, value 'x2': .*"), errors);
        // A failed COPY also undoes the creation of the staging table.
        assertFalse(exists("_tmp_st1"), "the staging table is made in the COPY's transaction");
    }

    // ---- postponing past the thresholds ----

    @Test
    void postponedWhileTooManyCopiesRun() throws Exception {
        CopyParameters parameters = new CopyParameters();
        parameters.setNullValueReplacement("");
        SubTaskUnit unit = unit(parameters, "\"id\"|\"name\"|\"note\"\n\"1\"|\"a\"|\"b\"\n");
        try (Connection other = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "")) {
            // A COPY FROM STDIN left open on a second connection counts as one copy already
            // running.
            CopyIn running = other.unwrap(PGConnection.class).getCopyAPI().copyIn("COPY public.t1 FROM STDIN");
            RedshiftCopyingTaskV2 task = copying(unit, parameters, 1, 100);
            task.run();
            // One running copy reaches a threshold of 1, so the task is postponed; with a
            // threshold of 2 it runs.
            assertEquals(ProcessingState.POSTPONED, task.getState());

            task = copying(unit, parameters, 2, 100);
            task.run();
            assertEquals(ProcessingState.COMPLETED, task.getState(), String.valueOf(task.getException()));
            // Ends the open COPY before its connection is closed.
            running.cancelCopy();
        }
        assertEquals(List.of("1|a|b"), rows("\"_tmp_st1\""));
    }

    @Test
    void postponedWhileTooManyStagingTablesExistUnlessItsOwnIsOne() throws Exception {
        CopyParameters parameters = new CopyParameters();
        parameters.setNullValueReplacement("");
        SubTaskUnit unit = unit(parameters, "\"id\"|\"name\"|\"note\"\n\"1\"|\"a\"|\"b\"\n");
        // A foreign staging table by itself reaches the threshold of 1.
        sql("CREATE TABLE public.\"_tmp_other\" (id INTEGER)");

        RedshiftCopyingTaskV2 task = copying(unit, parameters, 5, 1);
        task.run();
        assertEquals(ProcessingState.POSTPONED, task.getState());
        // A postponed task has not yet made its own staging table.
        assertFalse(exists("_tmp_st1"));

        // Now two staging tables exist, above the threshold of 1, yet the task runs because one of
        // them is its own.
        sql("CREATE TABLE public.\"_tmp_st1\" (LIKE public.t1)");
        task = copying(unit, parameters, 5, 1);
        task.run();
        assertEquals(ProcessingState.COMPLETED, task.getState(), String.valueOf(task.getException()));
    }

    // ---- finalizing and cleaning ----

    @Test
    void finalizingMovesTheStagedRowsAndDropsTheStagingTable() throws Exception {
        sql("INSERT INTO public.t1 VALUES (1, 'old', NULL)", "CREATE TABLE public.\"_tmp_st1\" (LIKE public.t1)",
                "INSERT INTO public.\"_tmp_st1\" VALUES (2, 'b', NULL), (3, 'c', 'z')");

        RedshiftFinalizingTaskV2 task = new RedshiftFinalizingTaskV2(new LogWrapper(), subTask(), dataSource, UploadAction.FINALIZE, null, "/* t */");
        task.run();

        assertEquals(ProcessingState.COMPLETED, task.getState(), String.valueOf(task.getException()));
        // Staged rows are added after the existing row, and SQL NULL reads back as "null".
        assertEquals(List.of("1|old|null", "2|b|null", "3|c|z"), rows("t1"));
        assertFalse(exists("_tmp_st1"));

        // Running again with the staging table already gone still completes and leaves t1
        // unchanged.
        task.init();
        task.run();
        assertEquals(ProcessingState.COMPLETED, task.getState(), "a subtask without units has no staging table");
        assertEquals(3, rows("t1").size());
        assertFalse(exists("_tmp_st1"));
    }

    @Test
    void cleaningDropsOnlyTheStagingTable() throws Exception {
        sql("INSERT INTO public.t1 VALUES (1, 'a', NULL)", "CREATE TABLE public.\"_tmp_st1\" (LIKE public.t1)");

        RedshiftCleaningTask task = new RedshiftCleaningTask(new LogWrapper(), subTask(), dataSource, UploadAction.DELETE, null, "/* t */");
        task.run();

        assertEquals(ProcessingState.COMPLETED, task.getState(), String.valueOf(task.getException()));
        assertFalse(exists("_tmp_st1"));
        assertEquals(List.of("1|a|null"), rows("t1"));
    }

    // ---- fixtures ----

    static SubTask subTask() {
        // Sub-task st1 targets public.t1, and the tests expect its staging table to be named
        // "_tmp_st1".
        return new SubTask("st1", "agent", "", "public", "src", "public", "t1", null, null, null, null);
    }

    static RedshiftCopyingTaskV2 copying(SubTaskUnit unit, CopyParameters parameters, int copies, int stagingTables) {
        return new RedshiftCopyingTaskV2(new LogWrapper(), subTask(), unit, uploadParameters(parameters), dataSource, "/* t */")
                .withCopyCommandCountThreshold(copies)
                .withStagingTableThreshold(stagingTables);
    }

    /**
     * Key-access endpoint with bucket folder "f", the same prefix unit() uploads under.
     */
    static UploadParameters uploadParameters(CopyParameters parameters) {
        S3Endpoint endpoint = new S3Endpoint();
        endpoint.setBucketName(BUCKET);
        endpoint.setBucketFolder("f");
        endpoint.setEndpointUrl(S3);
        endpoint.setCredentials(new Credentials("S3RVER", "S3RVER"));
        return UploadParameters.getInstanceByKeyAccess(endpoint, parameters);
    }

    /** Uploads the file (compressed as the parameters say) and the unit's manifest, as the uploading task does. */
    static SubTaskUnit unit(CopyParameters parameters, String file) throws Exception {
        // The unit folder name comes from ExtractorUtils; the error pattern above shows it as
        // unit_N.
        String[] folders = {"agent", "task", "st1", ExtractorUtils.getUnitFolder(++unitNo)};
        // The extension follows the compression, giving chunk_1.csv.gz for GZIP.
        String name = "chunk_1.csv" + parameters.getCompressMethod().getFileExtension();
        String prefix = String.join("/", "f", String.join("/", folders));
        Path local = Files.createTempFile("chunk", ".csv");
        // The stream is closed before the upload, so compressed output is complete on disk,
        // trailer included.
        try (OutputStream out = parameters.getCompressMethod() == com.amazon.dmt.extractor.enums.CompressMethod.GZIP
                ? new GZIPOutputStream(Files.newOutputStream(local))
                : parameters.getCompressMethod() == com.amazon.dmt.extractor.enums.CompressMethod.BZIP2
                ? new BZip2CompressorOutputStream(Files.newOutputStream(local)) : Files.newOutputStream(local)) {
            out.write(file.getBytes(StandardCharsets.UTF_8));
        }
        s3.putObject(BUCKET, prefix + "/" + name, local.toFile());
        Path manifest = Files.createTempFile("unit", ".manifest");
        ExtractorUtils.createManifest(manifest, true, BUCKET, prefix, new String[] {name});
        s3.putObject(BUCKET, prefix + "/" + ExtractorUtils.getManifestName(), manifest.toFile());
        // The copy reads the unit from S3, so the local path given here is never created by this
        // fixture.
        return new SubTaskUnit("/tmp/gone", folders, new String[] {name}, -1, -1, 3, HEADER, -1, -1, unitNo);
    }

    /**
     * Runs the statements in order on one connection and stops at the first one that throws.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    static boolean exists(String table) throws Exception {
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT to_regclass('public.\"" + table + "\"') IS NOT NULL")) {
            rs.next();
            return rs.getBoolean(1);
        }
    }

    /**
     * The caller quotes staging table names itself; ORDER BY id keeps the list order stable, and a
     * NULL column concatenates as "null".
     */
    static List<String> rows(String table) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, name, note FROM public." + table + " ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
        }
        return rows;
    }
}
