/*
 * Starts a Node appliance server on port 9110 that forwards to the S3 endpoint, then an agent on
 * port 8264 with debug.snowball on and a one-minute AWS state check. It runs a task whose S3
 * target goes through the appliance with TRANSFER added after UPLOAD. The test checks the unit
 * manifest on S3 and the appliance listing, then expects TRANSFER to stay incomplete until the
 * marker file appears. The finally block stops the agent, kills the appliance and removes the
 * marker so a rerun starts undelivered.
 */
package com.amazon.dmt;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static com.amazon.dmt.TaskCalls.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * P6: an S3 target through a Snowball appliance (stubs/snowball/server.js in front of the S3 stand-in); the AWS
 * job state comes through the agent's debug path (a delivered job has a <jobId>.snb file beside the agent).
 */
class SnowballTaskTest {

    @Test
    void uploadGoesThroughTheApplianceAndTransferCompletesOnceTheJobIsDelivered() throws Exception {
        Path data = Files.createTempDirectory("appliance");
        // The appliance's output goes to appliance.log in its data folder, and its job id jsb1 is
        // the jobId the task names.
        Process appliance = new ProcessBuilder("node", "stubs/snowball/server.js", "--port", "9110", "--upstream", S3,
                "--data", data.toString(), "--id", "sb-test", "--job-id", "jsb1")
                .redirectErrorStream(true).redirectOutput(data.resolve("appliance.log").toFile()).start();
        Path delivered = AgentProcess.BUILD_DIR.resolve("jsb1.snb");
        try {
            sql("DROP TABLE IF EXISTS c_snowball", "CREATE TABLE c_snowball (id int, name varchar(20))",
                    "INSERT INTO c_snowball SELECT g, 'n' || g FROM generate_series(1, 50) g");
            AgentProcess agent = start("snowball", 8264, Map.of("snowball.check.state.aws.minutes.period", "1"),
                    "-Ddebug.snowball=true");
            String snowball = ",\"snowball\":{\"jobId\":\"jsb1\",\"jobName\":\"job\",\"endpointUrl\":\"http://127.0.0.1:9110\","
                    + "\"credentials\":{\"accessKeyId\":\"S3RVER\",\"secretAccessKey\":\"S3RVER\"}}}]";
            // The template's first }}] closes the S3 credentials, the S3 target and the target
            // list. Replacing it with } plus the snowball text puts the snowball object inside
            // that target and closes it again. The replacement holds no $ or backslash, which
            // replaceFirst would interpret.
            create("sb", task("sb", "c_snowball", "", "").replaceFirst("}}]", "}" + snowball)
                    .replace("\"EXTRACT\",\"UPLOAD\"", "\"EXTRACT\",\"UPLOAD\",\"TRANSFER\""));
            assertTrue(agent.call("POST", "tasks/sb/actions/start", null).startsWith("200"));
            waitFor("sb", "UPLOAD", "completed");
            assertTrue(s3Keys("f/agentc/sb/sbs1/unit_1/").contains("f/agentc/sb/sbs1/unit_1/unit.manifest"));
            String snowballs = agent.call("GET", "agents/c1/actions/snowballs", null);
            assertTrue(snowballs.contains("sb-test") && snowballs.contains("WithCustomer"), snowballs);

            // not delivered yet: the transfer waits; once the job is delivered, the next check completes it
            Thread.sleep(65_000);
            // The 65-second wait exceeds the one-minute check period, so a check has run. Matching
            // the field mode against TRANSFER holds for every TRANSFER action, so this returns the
            // action at once and only its state is tested.
            String transfer = waitFor("sb", "TRANSFER", "mode", "TRANSFER").path("state").asText();
            assertTrue(!"completed".equals(transfer), transfer);
            Files.writeString(delivered, "");
            waitFor("sb", "TRANSFER", "completed");
        } finally {
            stop();
            appliance.destroy();
            Files.deleteIfExists(delivered);
        }
    }
}
