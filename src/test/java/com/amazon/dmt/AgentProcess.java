/*
 * Launches com.amazon.dmt.ExtractorServer in a child JVM on this test's class path, with its
 * output and error merged into a temporary file that log reads back. run serves one-shot
 * command-line stages: it feeds optional standard input, closes it and waits for the end. start
 * serves the server stage: it polls until the port accepts a connection and the log shows the
 * Ctrl-C line, and close stops it. writeSettings and redshiftDriverJars build the settings file
 * the agent starts from, and url and call wrap its HTTP endpoints.
 */
package com.amazon.dmt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the agent as its own process, as the README starts it, and talks to it over HTTP.
 */
public final class AgentProcess implements AutoCloseable {
    /** Build folder of this run (target, or what -Dbuild.dir names). */
    public static final Path BUILD_DIR = Paths.get(System.getProperty("build.dir", "target")).toAbsolutePath();

    private final Process process;
    private final Path output;
    /**
     * Used both to probe readiness in start and to build request URLs.
     */
    private final int port;

    /**
     * Instances come only from start, which has already waited for the agent to be ready.
     */
    private AgentProcess(Process process, Path output, int port) {
        this.process = process;
        this.output = output;
        this.port = port;
    }

    /** Runs ExtractorServer with these arguments to its end; returns what it printed. */
    public static String run(String stdin, String... args) throws Exception {
        // Output goes to a file rather than a pipe, so the child never blocks on a full pipe while
        // this side waits.
        Path out = Files.createTempFile("agent", ".out");
        Process p = command(List.of(), args).redirectOutput(out.toFile()).redirectErrorStream(true).start();
        // Standard input is closed even when nothing is written, so a stage that reads it sees end
        // of input instead of waiting.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        // After two minutes the process is killed, and the output so far is put in the exception.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("agent did not end: " + Files.readString(out));
        }
        return Files.readString(out);
    }

    /** Starts the server stage and waits until its port answers and its log says it started. */
    public static AgentProcess start(Path settings, int port, String... extraArgs) throws Exception {
        return start(List.of(), settings, port, extraArgs);
    }

    /** As start, with these options for the agent's JVM. */
    public static AgentProcess start(List<String> jvmOptions, Path settings, int port, String... extraArgs) throws Exception {
        // Order matters: the settings path comes first, then -console, then any extra arguments.
        List<String> args = new ArrayList<>();
        args.add(settings.toString());
        args.add("-console");
        args.addAll(List.of(extraArgs));
        Path out = Files.createTempFile("agent", ".out");
        Process p = command(jvmOptions, args.toArray(new String[0])).redirectOutput(out.toFile()).redirectErrorStream(true).start();
        AgentProcess agent = new AgentProcess(p, out, port);
        // Tries for up to 60 seconds, every 200 ms.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // A process that already ended fails at once, with its log, rather than waiting out
            // the deadline.
            if (!p.isAlive()) {
                throw new IllegalStateException("agent ended: " + agent.log());
            }
            // The socket is opened only to test the port and is closed at once; the port answering
            // and the Ctrl-C log line must both hold.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                if (agent.log().contains("For stopping of the application use Ctrl-C")) {
                    return agent;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        // The process is stopped before throwing so that it does not outlive the test.
        agent.close();
        throw new IllegalStateException("agent did not listen on " + port + ": " + agent.log());
    }

    private static ProcessBuilder command(List<String> jvmOptions, String... args) {
        // Runs the java binary of the same installation, exports two internal JDK security
        // packages to unnamed code, and passes the build version and the redshift.stub.s3.endpoint
        // property through.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.tools.keytool=ALL-UNNAMED",
                "-Dagent.build.version=test",
                "-Dredshift.stub.s3.endpoint=" + System.getProperty("redshift.stub.s3.endpoint", "http://127.0.0.1:9000"),
                "-cp", System.getProperty("java.class.path")));
        // JVM options go after the class path and before the main class; anything after the main
        // class reaches the program as arguments.
        cmd.addAll(jvmOptions);
        cmd.add("com.amazon.dmt.ExtractorServer");
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd);
    }

    /**
     * Writes a plain-HTTP settings file for the Greenplum vendor (PostgreSQL) with the drivers of this build,
     * working and private folders under dir; extra entries are added or override.
     */
    public static Path writeSettings(Path dir, int port, Map<String, String> extra) throws IOException {
        // Insertion order fixes the line order, and putAll replaces a default in place:
        // Map.of("ssl.option", "ON") turns the ssl.option=OFF line into ssl.option=ON.
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("port", Integer.toString(port));
        settings.put("vendor", "GREENPLUM");
        settings.put("driver.jars", BUILD_DIR.resolve("drivers").toString());
        settings.put("redshift.driver.jars", redshiftDriverJars());
        settings.put("working.folder", dir.resolve("work").toString());
        settings.put("extractor.private.folder", dir.resolve("private").toString());
        settings.put("ssl.option", "OFF");
        settings.putAll(extra);
        StringBuilder text = new StringBuilder();
        // Written as bare key=value lines, each ending in a newline, which is what the tests' text
        // replacements on this file match.
        settings.forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
        // The work and private folders exist before the agent starts, so verify and start find
        // them.
        Files.createDirectories(dir.resolve("work"));
        Files.createDirectories(dir.resolve("private"));
        // Always the same file name in dir, so a second call for the same dir overwrites the
        // earlier settings.
        return Files.writeString(dir.resolve("settings.properties"), text);
    }

    /** The Redshift stand-in driver jar (it carries the PostgreSQL driver it hands statements to). */
    public static String redshiftDriverJars() throws IOException {
        // Takes the first entry of the redshift-driver folder and throws NoSuchElementException
        // when it is empty.
        try (var stub = Files.list(BUILD_DIR.resolve("redshift-driver"))) {
            return stub.findFirst().orElseThrow().toString();
        }
    }

    public String url(String path) {
        // Every endpoint lives under /extractor/1.0/ on the loopback address.
        return "http://127.0.0.1:" + port + "/extractor/1.0/" + path;
    }

    /** Sends a request; returns the status code, a new line, then the body. */
    public String call(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setRequestMethod(method);
        // Only a request with a body gets output enabled and a JSON content type; without one it
        // is sent bare.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // For a status of 400 or more, getInputStream throws, so the error stream is read instead;
        // it may be null when there is no body, which gives an empty text.
        InputStream body = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        // For example "400\n{...}", which is why tests check prefixes such as "200\n".
        return code + "\n" + text;
    }

    public String log() throws IOException {
        return Files.readString(output);
    }

    /** Stops the agent as Ctrl-C does. */
    @Override
    public void close() throws Exception {
        // destroy asks for normal termination, which runs shutdown hooks as Ctrl-C does; after 30
        // seconds it falls back to a forced kill.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
