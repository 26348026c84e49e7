/*
 * Runs the agent's command-line stages as separate processes through AgentProcess.run, optionally
 * feeding text to the process's input, and checks the printed messages and the settings file each
 * stage leaves behind. AgentProcess.writeSettings makes a settings file in the temporary folder
 * from a port and a map of overrides. Later runs in a test reuse that file, so steps depend on
 * earlier ones: an imported value is only seen by a following -verify or -showparameter.
 * makeStores uses the JDK's keytool to make the key store and trust store that the SSL checks
 * open.
 */
package com.amazon.dmt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command-line stages of ExtractorServer, each run as its own process.
 */
class CommandLineTest {

    @TempDir
    Path dir;

    /** Makes a JKS key store (with a key pair) and a trust store holding its certificate. */
    static void makeStores(Path dir) throws Exception {
        // keytool is taken from the running JDK's java.home, so no PATH lookup is involved.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Path cer = dir.resolve("agent.cer");
        // The commands must run in this order: generate the pair, export its certificate to
        // agent.cer, then import that file into a new trust store; each reads what the previous
        // one wrote.
        for (String[] cmd : new String[][]{
                {keytool, "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                        "-storetype", "JKS", "-keystore", dir.resolve("keystore.jks").toString(),
                        "-storepass", "kspass123", "-keypass", "kspass123"},
                {keytool, "-exportcert", "-alias", "agent", "-keystore", dir.resolve("keystore.jks").toString(),
                        "-storepass", "kspass123", "-file", cer.toString()},
                {keytool, "-importcert", "-noprompt", "-alias", "agent", "-file", cer.toString(), "-storetype", "JKS",
                        "-keystore", dir.resolve("truststore.jks").toString(), "-storepass", "tspass123"}}) {
            // Only the exit code is checked; stderr is merged into stdout, which is not read.
            assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
        }
    }

    @Test
    void helpPrintsTheUsage() throws Exception {
        // The first argument is the text fed to the process's input; help needs none.
        String out = AgentProcess.run(null, "-help");
        assertTrue(out.contains("Usage:") && out.contains("-configuration") && out.contains("-showparameter agentName"), out);
    }

    @Test
    void wrongArgumentsPrintTheErrorAndTheUsage() throws Exception {
        // The settings path comes first in every call, followed by the stage flag and its
        // arguments.
        Path settings = AgentProcess.writeSettings(dir, 8210, Map.of());
        // A stray word after -verify; the message must echo the whole argument line and then the
        // usage.
        String stray = AgentProcess.run(null, settings.toString(), "-verify", "stray");
        assertTrue(stray.contains("Incorrect arguments: " + settings + " -verify stray") && stray.contains("Usage:"), stray);
        // -import with a key but no -value.
        String noValue = AgentProcess.run(null, settings.toString(), "-import", "-key", "agentName");
        assertTrue(noValue.contains("Incorrect parameter: -value"), noValue);
        // -showparameter without a key name.
        String noName = AgentProcess.run(null, settings.toString(), "-showparameter");
        assertTrue(noName.contains("Incorrect parameter: 'key name'"), noName);
    }

    @Test
    void verifyReportsEveryWrongSetting() throws Exception {
        Path good = AgentProcess.writeSettings(dir, 8210, Map.of());
        // The unchanged default settings are the baseline that passes.
        assertTrue(AgentProcess.run(null, good.toString(), "-verify").contains("The settings are correct."));

        // no vendor line; an unknown vendor without driver.jars
        String text = Files.readString(good);
        // Removing the line together with its newline drops the vendor key entirely.
        Path noVendor = Files.writeString(dir.resolve("novendor.properties"), text.replace("vendor=GREENPLUM\n", ""));
        String out = AgentProcess.run(null, noVendor.toString(), "-verify");
        assertTrue(out.contains("vendor value is required!"), out);
        // replaceAll takes a regex: the vendor line and the driver.jars line after it become one
        // vendor line, so the file names an unknown vendor and no jars.
        Path unknown = Files.writeString(dir.resolve("unknown.properties"),
                text.replaceAll("vendor=GREENPLUM\ndriver.jars=.*\n", "vendor=NOSUCH\n"));
        out = AgentProcess.run(null, unknown.toString(), "-verify");
        assertTrue(out.contains("vendor value is invalid or this vendor: NOSUCH is not supported yet."), out);

        // a folder that does not exist yet is made at the start; a file is no folder
        Path bad = AgentProcess.writeSettings(dir, 8210, Map.of("port", "80x", "vendor", "NOSUCH",
                "working.folder", good.toString(), "extractor.private.folder", dir.resolve("new/private").toString(),
                "ssl.option", "maybe"));
        // Four faults in one file: a non-numeric port, an unknown vendor, working.folder pointing
        // at a file, and an unknown ssl.option; each must be named. The missing private folder is
        // not reported, yet the run must still not report success.
        out = AgentProcess.run(null, bad.toString(), "-verify");
        assertTrue(out.contains("The port (80x)") && out.contains("The vendor (NOSUCH)")
                && out.contains("working.folder") && out.contains("ssl.option (maybe)"), out);
        assertFalse(out.contains("extractor.private.folder"), out);
        assertFalse(out.contains("The settings are correct."), out);

        // a listed sqljdbc_auth.dll only adds its folder to the library path
        Path dll = AgentProcess.writeSettings(dir, 8210, Map.of("driver.jars",
                AgentProcess.BUILD_DIR.resolve("drivers") + ";" + Files.createFile(dir.resolve("sqljdbc_auth.dll"))));
        // driver.jars lists the drivers folder and an empty dll file, separated by a semicolon.
        out = AgentProcess.run(null, dll.toString(), "-verify");
        assertTrue(out.contains("The settings are correct."), out);
    }

    @Test
    void importedStorePasswordsAreStoredEncryptedAndOpenTheStores() throws Exception {
        // The stores must exist before the settings point at them and -verify tries to open them.
        makeStores(dir);
        Path settings = AgentProcess.writeSettings(dir, 8211, Map.of("ssl.option", "ON",
                "ssl.keystore.path", dir.resolve("keystore.jks").toString(),
                "ssl.truststore.path", dir.resolve("truststore.jks").toString()));
        // -key and -parameter both name the value; the two controller names end up as
        // ssl.keystore.pwd and ssl.truststore.pwd, which the assertions below look for.
        AgentProcess.run(null, settings.toString(), "-import", "-key", "controllerKeystorePassword", "-value", "kspass123");
        AgentProcess.run(null, settings.toString(), "-import", "-parameter", "controllerTruststorePassword", "-value", "tspass123");

        String text = Files.readString(settings);
        assertTrue(text.contains("ssl.keystore.pwd=") && text.contains("ssl.truststore.pwd="), text);
        // Neither plain password may appear anywhere in the file.
        assertFalse(text.contains("kspass123") || text.contains("tspass123"), text);
        // The import leaves a seed.dat under the private folder, which by default is dir/private.
        assertTrue(Files.exists(dir.resolve("private").resolve("seed.dat")));
        assertTrue(AgentProcess.run(null, settings.toString(), "-verify").contains("The settings are correct."));

        // A wrong trust store password overwrites the stored one; -verify then fails to open the
        // store and names the key.
        AgentProcess.run(null, settings.toString(), "-import", "-key", "controllerTruststorePassword", "-value", "wrong");
        String out = AgentProcess.run(null, settings.toString(), "-verify");
        assertTrue(out.contains("The password ssl.truststore.pwd cannot be decrypted or does not open"), out);
    }

    @Test
    void importedAgentNameIsShown() throws Exception {
        Path settings = AgentProcess.writeSettings(dir, 8212, Map.of());
        // The key is given in upper case and read back as agentName, so the test relies on names
        // matching regardless of case.
        AgentProcess.run(null, settings.toString(), "-import", "-key", "AGENTNAME", "-value", "agent-7");
        // trim drops the trailing line break of the printed value.
        assertEquals("agent-7", AgentProcess.run(null, settings.toString(), "-showparameter", "agentName").trim());
    }

    @Test
    void configurationAsksAgainForAWrongAnswerAndWritesTheSettings() throws Exception {
        Path settings = AgentProcess.writeSettings(dir, 8213, Map.of());
        Path privateFolder = dir.resolve("private");
        String driver;
        // Files.list order is unspecified, so any jar from the drivers folder may be picked; the
        // settings must then hold that path.
        try (var jars = Files.list(AgentProcess.BUILD_DIR.resolve("drivers"))) {
            driver = jars.findFirst().orElseThrow().toString();
        }
        // vendor, port, source driver, Redshift driver, working folder, agent name,
        // private folder (a relative path first: asked again), SSL, confirm no SSL
        String answers = String.join("\n", "GREENPLUM", "8213", driver, "", "", "conf-agent",
                "relative/folder", "", "no", "yes") + "\n";
        // Each answer is one line; empty lines take the offered default, so after relative/folder
        // is rejected the next empty line accepts the default private folder shown in brackets.
        String out = AgentProcess.run(answers, settings.toString(), "-configuration");

        // The rejection message is followed directly by the repeated prompt with its default in
        // brackets.
        assertTrue(out.contains("The private folder does not exist and cannot be created (give an absolute path). "
                + "Private folder [" + privateFolder + "]"), out);
        assertTrue(out.contains("The settings are saved."), out);
        String text = Files.readString(settings);
        // The "no" answer to SSL is stored as ssl.option=OFF.
        assertTrue(text.contains("driver.jars=" + driver) && text.contains("ssl.option=OFF")
                && text.contains("extractor.private.folder=" + privateFolder), text);
        assertEquals("conf-agent", AgentProcess.run(null, settings.toString(), "-showparameter", "agentName").trim());
    }
}
