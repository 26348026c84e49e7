/*
 * Runs the agent server as a child process through AgentProcess and drives its agent and task
 * endpoints over HTTP, checking each status prefix and text in the JSON body. The first test takes
 * an agent through test, register, ping and unregister, and checks the storage folder under
 * work/<agent name>/storage. The second restarts against the same settings to show that
 * registration and tasks persist, that a taken port ends the start, and that an expired lease
 * waits for a recovering registration. The third covers HTTPS with imported store passwords and
 * settings that stop the start.
 */
package com.amazon.dmt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent service started by ExtractorServer: its start, the agent endpoints and its storage.
 */
class AgentServiceTest {

    /**
     * A fresh folder for each test holds the settings, work, private and target folders.
     */
    @TempDir
    Path dir;

    /**
     * Builds register and test JSON with one FS target at dir/target; id and name are inserted
     * unescaped, so they must not contain quotes.
     */
    private String agent(String id, String name) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"endpoints\":{\"target\":[{\"type\":\"FS\",\"location\":\""
                + dir.resolve("target") + "\"}]}}";
    }

    private static void assertStarts(String response, String start) {
        assertTrue(response.startsWith(start), response);
    }

    @Test
    void agentEndpointsFollowTheRegistration() throws Exception {
        Files.createDirectories(dir.resolve("target"));
        // Each test uses its own port (8220 to 8223).
        try (AgentProcess agent = AgentProcess.start(AgentProcess.writeSettings(dir, 8220, Map.of()), 8220)) {
            assertTrue(agent.log().contains("Extractor web service is starting..."), agent.log());
            // Before registration, known actions for a1 give 400, while an unknown action gives
            // 404.
            assertStarts(agent.call("GET", "agents/a1/actions/ping", null), "400\n");
            assertStarts(agent.call("POST", "agents/a1/actions/unregister", "{}"), "400\n");
            assertStarts(agent.call("GET", "agents/a1/actions/nosuch", null), "404\n");

            // test: the target folder is written to; a file is no folder
            String tested = agent.call("POST", "agents/a1/actions/test", agent("a1", "agent1"));
            // test checks the target but does not register, so the state stays unknown.
            assertTrue(tested.startsWith("200\n") && tested.contains("\"state\" : \"unknown\""), tested);
            // The second writeSettings call rewrites the same settings file and returns its path,
            // so the FS target points at a regular file instead of a folder.
            String badTarget = agent.call("POST", "agents/a1/actions/test", "{\"id\":\"a1\",\"endpoints\":{\"target\":"
                    + "[{\"type\":\"FS\",\"location\":\"" + AgentProcess.writeSettings(dir, 8220, Map.of()) + "\"}]}}");
            assertTrue(badTarget.startsWith("400\n") && badTarget.contains("Target FS"), badTarget);

            String registered = agent.call("POST", "agents/a1/actions/register", agent("a1", "agent1"));
            assertTrue(registered.startsWith("200\n") && registered.contains("\"state\" : \"active\""), registered);
            // Storage is named after the agent name (agent1), not the id (a1).
            assertTrue(Files.exists(dir.resolve("work/agent1/storage/storage.json")));
            // While a1 is registered, a second id cannot register.
            assertStarts(agent.call("POST", "agents/a2/actions/register", agent("a2", "agent2")), "400\n");

            assertTrue(agent.call("GET", "agents/a1/actions/ping", null).contains("\"state\" : \"active\""));
            // A ping with any other id reports the id that is registered.
            assertTrue(agent.call("GET", "agents/zz/actions/ping", null).contains("registered with another id (a1)"));
            assertTrue(agent.call("GET", "agents/a1/actions/snowballs", null).contains("\"snowballs\" : [ ]"));
            // recover is refused while the agent is active.
            assertTrue(agent.call("POST", "agents/a1/actions/recover", "{\"id\":\"a1\",\"taskEndpoints\":[]}")
                    .contains("Invalid agent state ACTIVE"));
            assertStarts(agent.call("POST", "agents/zz/actions/unregister", "{}"), "400\n");

            String unregistered = agent.call("POST", "agents/a1/actions/unregister", "{}");
            assertTrue(unregistered.startsWith("200\n") && unregistered.contains("\"state\" : \"unknown\""), unregistered);
            // unregister removes the whole storage folder, and later pings get 400 again.
            assertFalse(Files.exists(dir.resolve("work/agent1/storage")));
            assertStarts(agent.call("GET", "agents/a1/actions/ping", null), "400\n");
        }
    }

    @Test
    void registrationAndTasksSurviveARestartAndAStaleLeaseWaitsForRecovery() throws Exception {
        // Needs a PostgreSQL server reachable at this JDBC URL; the table gives the subtask a real
        // source table.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS agent_service_t (id int)");
        }
        Files.createDirectories(dir.resolve("target"));
        Path settings = AgentProcess.writeSettings(dir, 8221, Map.of());
        Path storage = dir.resolve("work/agent1/storage");
        // The password text is a marker that is later checked to be absent from storage.json.
        String source = "{\"type\":\"DB\",\"hostname\":\"127.0.0.1\",\"port\":5432,\"database\":\"test\",\"engine\":\"Greenplum\","
                + "\"credentials\":{\"username\":\"postgres\",\"password\":\"pg-secret\"}}";
        String task = "{\"id\":\"t1\",\"modes\":[\"EXTRACT\"],\"endpoints\":{\"source\":" + source + ",\"target\":[]},"
                + "\"subTasks\":[{\"id\":\"st1\",\"agentName\":\"agent1\",\"sourceSchemaName\":\"public\","
                + "\"sourceTableName\":\"agent_service_t\",\"targetSchemaName\":\"public\",\"targetTableName\":\"t\"}]}";
        try (AgentProcess agent = AgentProcess.start(settings, 8221)) {
            assertStarts(agent.call("POST", "agents/a1/actions/register", agent("a1", "agent1")), "200\n");
            // 202 means the task is accepted and runs later, so storage.json is polled for the
            // subtask id for up to ten seconds.
            assertStarts(agent.call("POST", "tasks/t1", task), "202\n");
            long end = System.currentTimeMillis() + 10_000;
            while (!Files.readString(storage.resolve("storage.json")).contains("\"st1\"")) {
                assertTrue(System.currentTimeMillis() < end, agent.log());
                Thread.sleep(200);
            }
        }
        // Read after the server stopped, so the check covers everything it wrote.
        assertFalse(Files.readString(storage.resolve("storage.json")).contains("pg-secret"));

        // Same settings, no new registration: the agent must come back active and know the task
        // from storage alone.
        try (AgentProcess agent = AgentProcess.start(settings, 8221)) {
            assertTrue(agent.call("GET", "agents/a1/actions/ping", null).contains("\"state\" : \"active\""));
            String status = agent.call("GET", "tasks/t1/actions/status", null);
            assertTrue(status.startsWith("200\n") && status.contains("\"id\" : \"st1\""), status);
        }

        // a registered agent whose port is taken ends its start
        try (java.net.ServerSocket taken = new java.net.ServerSocket(8221)) {
            // run rather than start, because this start is expected to end on its own.
            String out = AgentProcess.run(null, settings.toString(), "-console");
            assertTrue(out.contains("Address already in use"), out);
        }

        // the lease ran out while the agent was stopped: it waits for recovery
        Path lease = storage.resolve("storage.lck");
        // Moves leased.till in storage.lck into the past; each \\\\ in the source becomes one
        // backslash in the file, so the colons are written escaped as a properties file stores
        // them.
        Files.writeString(lease, Files.readString(lease).replaceAll("leased.till=.*", "leased.till=2000-01-01 00\\\\:00\\\\:00"));
        try (AgentProcess agent = AgentProcess.start(settings, 8221)) {
            assertTrue(agent.call("GET", "agents/a1/actions/ping", null).contains("\"state\" : \"waiting_for_recovery\""));
            // Task calls are refused until recovery.
            assertTrue(agent.call("GET", "tasks/t1/actions/status", null).contains("Invalid agent state WAITING_FOR_RECOVERY"));
            // A new id may register only under the stored agent name: other is refused and agent1
            // is accepted.
            assertStarts(agent.call("POST", "agents/a2/actions/register", agent("a2", "other")), "400\n");
            assertStarts(agent.call("POST", "agents/a2/actions/register", agent("a2", "agent1")), "200\n");
            // recover sends the source endpoint, with its credentials, again for t1, since storage
            // did not keep the password.
            String recovered = agent.call("POST", "agents/a2/actions/recover",
                    "{\"id\":\"a2\",\"taskEndpoints\":[{\"id\":\"t1\",\"endpoints\":{\"source\":" + source + ",\"target\":[]}}]}");
            assertStarts(recovered, "202\n");
            long end = System.currentTimeMillis() + 10_000;
            // Recovery finishes in the background; ping is polled for up to ten seconds until the
            // state is active.
            while (!agent.call("GET", "agents/a2/actions/ping", null).contains("\"state\" : \"active\"")) {
                assertTrue(System.currentTimeMillis() < end, agent.log());
                Thread.sleep(200);
            }
        }
    }

    @Test
    void httpsStartsWithImportedPasswordsAndABadSettingStopsTheStart() throws Exception {
        // The store passwords imported below are the ones makeStores created the stores with.
        CommandLineTest.makeStores(dir);
        Path settings = AgentProcess.writeSettings(dir, 8222, Map.of("ssl.option", "ON",
                "ssl.require.client.authentication", "OFF",
                "ssl.keystore.path", dir.resolve("keystore.jks").toString(),
                "ssl.truststore.path", dir.resolve("truststore.jks").toString()));
        // Both passwords must be imported before the start, or the HTTPS start cannot open the
        // stores.
        AgentProcess.run(null, settings.toString(), "-import", "-key", "controllerKeystorePassword", "-value", "kspass123");
        AgentProcess.run(null, settings.toString(), "-import", "-key", "controllerTruststorePassword", "-value", "tspass123");
        // Not in try-with-resources: it is closed first so that the shutdown message is in the log
        // before it is checked.
        AgentProcess agent = AgentProcess.start(settings, 8222);
        agent.close();
        assertTrue(agent.log().contains("SSL support: true") && agent.log().contains("For stopping of the application use Ctrl-C")
                && agent.log().contains("WebServer is stopping...  Stopped."), agent.log());

        // Same settings minus the ssl.keystore.path line.
        Path noKeystore = Files.writeString(dir.resolve("nokeystore.properties"),
                Files.readString(settings).replaceAll("ssl.keystore.path=.*\n", ""));
        String out = AgentProcess.run(null, noKeystore.toString(), "-console");
        assertTrue(out.contains("The keystore file isn't specified."), out);

        // A subfolder keeps the main settings file from being overwritten.
        Path badVendor = AgentProcess.writeSettings(dir.resolve("v"), 8223, Map.of("vendor", "NOSUCH"));
        out = AgentProcess.run(null, badVendor.toString(), "-console");
        assertTrue(out.contains("vendor value is invalid or this vendor: NOSUCH is not supported yet"), out);
    }
}
