/*
 * Starts an agent web service from the command line. `main` parses the arguments and first checks
 * the error, help, verify, import, show-parameter and configuration stages; each one does its work
 * and returns. Otherwise `main` starts a Grizzly server that hosts Jersey resources over HTTP or
 * HTTPS. Startup runs `init`, then `configureServerBy`, which validates settings, reads the port
 * and SSL options, checks keystore passwords and loads JDBC drivers; after that the resource
 * controller reloads and restarts stored tasks. Static fields carry state from `init` to
 * `getSSLConfigurator`, `printProperties` and the shutdown hooks, so `init` must finish before the
 * server is built.
 */
package com.amazon.dmt;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.exception.ArgumentsException;
import com.amazon.dmt.exception.DmtInvalidConfigException;
import com.amazon.dmt.extractor.VendorUtils;
import com.amazon.dmt.logs.CommonConst;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.logs.LoggerManager;
import com.amazon.dmt.logs.LoggerResolver;
import com.amazon.dmt.logs.LoggerUtils;
import com.amazon.dmt.tools.ClassLoaderInitializer;
import com.amazon.dmt.tools.FileUtils;
import com.amazon.dmt.tools.JdbcTools;
import com.amazon.sct.ssl.SelfSignedCertificateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

import sun.misc.Unsafe;

/** Main server class for Amazon DMT extractor agent web service.
 */
public final class ExtractorServer {
    private static final String URL_FORMATTER = "http://0.0.0.0:%s/";
    private static final String URL_SSL_FORMATTER = "https://0.0.0.0:%s/";

    /**
     * Holds the parsed command line, set in `main` or `init(String[])`. The shutdown hooks and
     * `printProperties` read it without a null check.
     */
    private static Arguments arguments;

    /**
     * Set only by `init(DmtSettings, String)`, so `initLogging`, `configureServerBy`,
     * `setSslOptions`, `registerJdbcDriver` and `printProperties` must run after that call.
     */
    private static DmtSettings dmtSettings;

    /**
     * Port text copied from settings by `configureServerBy`; it is used unchanged in the server
     * URI and the properties printout.
     */
    private static String serverPort;
    /**
     * The current value is passed as the fallback to `getBooleanProperty`, so a missing SSL option
     * keeps it false on first start.
     */
    private static boolean sslEnabled = false;
    /**
     * Filled by `setSslOptions` only when SSL is on; with SSL off it stays empty, and
     * `getSSLConfigurator` is not called then.
     */
    private static String keystoreFilePath = "";
    private static String truststoreFilePath = "";
    private static String keystorePassword = "111";
    private static String truststorePassword= "111";
    private static boolean isNeedClientAuth = false;
    /**
     * Shared with `shutdown` and `configuratorShutdown`; each stops the server only when this is
     * non-null and then clears it, so a second shutdown call skips the server.
     */
    private static HttpServer embeddedWebServer;

    private ExtractorServer(HttpServer webServer) {
        embeddedWebServer = webServer;
    }

    public static void main(String[] args) {
        disableIllegalAccessWarning();
        // Logs first go to a default instance folder because no settings have been read yet; later
        // calls move them once settings load.
        initLogSettings(null);
        //parse command line arguments to determine the requested stage
        try {
            ClassLoaderInitializer.registerOverlayClassLoader();
            arguments = new Arguments(args);
            arguments.checkArguments();
        } catch (ArgumentsException ex) {
            // An argument error prints usage and ends `main`; any other exception only prints a
            // trace and lets the stage checks below run.
            System.err.format("\nIncorrect parameter: %s\n", ex.getMessage());
            printUsage();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (arguments.isErrorStage()) {
            ServiceValidator.printError(args);
            return;
        }

        if (arguments.isHelpStage()) {
            ServiceValidator.printHelp();
            return;
        }

        if (arguments.isVerifyStage()) {
            try {
                // Verify uses its own settings loader and moves logs to that instance folder
                // before validating. Any failure is logged at info level, and the server is never
                // started.
                DmtSettings verifySettings = DmtSettings.getInstanceForVerify(arguments.getSettingsFile());
                initLogSettings(verifySettings);
                ServiceValidator.validateProperties(verifySettings, true);
            } catch (Exception e) {
                Log.writeInfo(e.getMessage());
            }
            return;
        }

        // `settingsValidated` becomes true only if both loading the settings and building the
        // instance properties succeed. The import and show-parameter stages return silently when
        // it is false.
        boolean settingsValidated = false;
        DmtSettings settings = null;
        DmtInstanceProperties dmtInstanceProperties = null;
        try {
            settings = DmtSettings.getInstance(arguments.getSettingsFile());
            dmtInstanceProperties = new DmtInstanceProperties(settings);
            settingsValidated = true;
            initLogSettings(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Import handles three keys: a keystore or truststore password is encrypted into the
        // properties file, and an agent name goes to the instance properties. Any other key does
        // nothing.
        if (arguments.isImportStage()) {
            if (!settingsValidated) {
                return;
            }
            if (arguments.getParameterKey() == Arguments.KEY.KEYSTORE
                    || arguments.getParameterKey() == Arguments.KEY.TRUSTSTORE) {
                try {
                    // The seed folder must exist before the AES service is obtained for that path,
                    // so it is created on first use.
                    Path path = settings.getSeedDatFolder();
                    if (!Files.exists(path)) {
                        Files.createDirectories(path);
                    }
                    Log.writeInfo("Setting up secure environment at \"%s\"", path);
                    AESCryptographicService cryptographicService = AESCryptographicService.getInstance(path);
                    // The encrypted password is written into the same properties file the settings
                    // were loaded from.
                    storeSslOptions(arguments, Paths.get(settings.getPropertiesFileName()), cryptographicService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (arguments.getParameterKey() == Arguments.KEY.AGENT_NAME) {
                dmtInstanceProperties.storeAgentName(arguments.getParameterValue());
            }
            return;
        }

        if (arguments.isShowParameterStage()) {
            if (!settingsValidated) {
                return;
            }
            String agentName = dmtInstanceProperties.getAgentName();
            // `print` rather than `println`, so only the agent name is written, with no trailing
            // newline.
            System.out.print(agentName);
            return;
        }
        if (arguments.isConfigurationStage()) {
            // The configuration stage gets a quieter hook that turns all loggers off before
            // stopping anything, then hands the settings to `Configurator`.
            Runtime.getRuntime().addShutdownHook(new Thread(ExtractorServer::configuratorShutdown));
            Configurator.configureProperties(settings);
            return;
        }
        // Without settings the start stops here; the reason was printed above.
        if (settings == null) {
            return;
        }

        // `validProperties` is false only when `configureServerBy` reports an SSL setup failure.
        // The server is then skipped, but `finally` still runs `shutdown`.
        boolean validProperties = true;
        try {
            validProperties = init(settings, arguments.getLoggingProperties());

            if (validProperties) {
                LoggerUtils.writeInfoIndependentFromLevel("Extractor web service is starting...");

                // The scheme depends on `sslEnabled`, which `init` has just set, so this line must
                // follow `init`.
                URI serverURI = URI.create(String.format(sslEnabled ? URL_SSL_FORMATTER : URL_FORMATTER, serverPort));
                setTrafficLoggingOption();

                // The hook is registered before the server exists, so Ctrl-C during startup still
                // stops the controller and closes the logger.
                Runtime.getRuntime().addShutdownHook(new Thread(ExtractorServer::shutdown));

                // The server is created unstarted so its name and error page generator are in
                // place before it takes requests. The SSL configurator is built only when SSL is
                // on.
                embeddedWebServer = GrizzlyHttpServerFactory.createHttpServer(serverURI, createApp(),
                        sslEnabled, sslEnabled ? getSSLConfigurator() : null,
                        false/*do not start the server yet*/);

                embeddedWebServer.getServerConfiguration().setName("Amazon Data Migration Tool");
                embeddedWebServer.getServerConfiguration().setDefaultErrorPageGenerator(new ExtractorErrorPageGenerator());

                embeddedWebServer.start();

                LoggerUtils.writeInfoIndependentFromLevel(LoggerUtils.currentLoggerProps(LoggerManager.getGeneralLogger()));
                LoggerUtils.writeInfoIndependentFromLevel("For stopping of the application use Ctrl-C\n"
                        + "-----------------------------------------------------------------------------------\n");

                // Joining the current thread waits forever, so `main` leaves here only by
                // exception (for example an interrupt); a normal stop comes from the shutdown hook
                // on Ctrl-C.
                Thread.currentThread().join();
            }
        } catch (ArgumentsException ex) {
            System.err.format("\nIncorrect parameter: %s\n", ex.getMessage());
            printUsage();
        } catch (Throwable ex) {
            Log.writeError(ex);
        } finally {
            shutdown();
        }
    }

    /**
     * Falls back to default values when settings are null or give no private folder. With
     * separator "/", the log path becomes `<default private folder>/dmt/<default port value>/log`,
     * and "log" is appended to a configured folder in the same way.
     */
    private static void initLogSettings(DmtSettings dmtSettings) {
        String folder = null;
        if (dmtSettings != null) {
            folder = dmtSettings.getInstancePrivateFolder();
        }
        if (folder == null || folder.isEmpty()) {
            folder = String.join(FileUtils.FILE_SYSTEMS_SEPARATOR,
                    DmtSettings.KEY.PRIVATE_FOLDER.getDefaultValue(), "dmt",
                    DmtSettings.KEY.PORT_SETTING_NAME.getDefaultValue());
        }
        CommonConst.setLogPath(Paths.get(String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, folder, "log")));
    }

    /**
     * Requires `dmtSettings` to be set. The general log path goes under the instance folder and
     * the task log path is the output folder itself, since joining a single element returns it
     * unchanged.
     */
    private static void initLogging(String loggingProperties) throws IOException {
        CommonConst.setLogPath(Paths.get(String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, dmtSettings.getInstancePrivateFolder(), "log")));
        CommonConst.setTaskLogPath(Paths.get(String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, dmtSettings.getOutputFolder())));
        LoggerManager.initLogging(loggingProperties);
        Log.writeTrace("Logging is initialized.");
    }

    /**
     * The trace flag from the command line turns request traffic logging on or off for
     * `DmtRequestEventListener`.
     */
    private static void setTrafficLoggingOption() {
        //"trace" argument for setting the traffic log option.
        DmtRequestEventListener.setTrace(arguments.isTraceOn());
    }

    /**
     * Stops the controller, then the web server, then the logger, so the earlier steps can still
     * log. It runs from the hook and again from `main`'s `finally`, and only the server step is
     * guarded against repeating.
     */
    private static void shutdown() {
        Log.writeInfo("Server is stopping...");
        System.out.print("Controller is stopping...");
        // The controller is skipped in the import stage; "Controller is stopping..." is still
        // printed then, with no "Stopped.".
        if (!arguments.isImportStage()) {
            DmtResourceController.getInstance().shutdown();
            System.out.println("  Stopped.");
        }
        System.out.print("WebServer is stopping...");
        if (embeddedWebServer != null) {
            // `shutdownNow` stops Grizzly at once rather than waiting for requests in flight.
            // Clearing the field makes a later call skip this block.
            embeddedWebServer.shutdownNow();
            embeddedWebServer = null;
            System.out.println("  Stopped.");
        }
        System.out.print("Logger is closing...");
        LoggerManager.close();
        System.out.println("  Closed.");
    }

    /**
     * Every logger is switched off before anything stops, so this shutdown writes no log output
     * over the configurator's console. The closing `println` ends the current console line.
     */
    private static void configuratorShutdown() {
        LoggerManager.changeLevelForAll(Level.OFF);
        if (!arguments.isImportStage()) {
            LoggerResolver.getLogger().setLevel(Level.OFF);
            DmtResourceController.getInstance().shutdown();
        }
        if (embeddedWebServer != null) {
            embeddedWebServer.shutdownNow();
            embeddedWebServer = null;
        }
        LoggerManager.close();
        System.out.println();
    }

    /**
     * Creates configurator for ssl.
     * @return SSLEngineConfigurator object with correct params.
     */
    private static SSLEngineConfigurator getSSLConfigurator() {
        // Uses the paths and decrypted passwords that `setSslOptions` stored. The engine runs in
        // server mode, and it demands client certificates only when the settings require client
        // authentication.
        SSLContextConfigurator sslContext = new SSLContextConfigurator();
        sslContext.setKeyStoreFile(keystoreFilePath);
        sslContext.setKeyStorePass(keystorePassword);
        sslContext.setTrustStoreFile(truststoreFilePath); // contains cert
        sslContext.setTrustStorePass(truststorePassword);

        return new SSLEngineConfigurator(sslContext)
                .setClientMode(false).setNeedClientAuth(isNeedClientAuth);
    }

    /**
     * Re-parses the given array as the command line and loads settings from it. `createAppForTest`
     * passes a one-element array holding the settings path.
     */
    private static boolean init(String[] args) throws Exception {
        arguments = new Arguments(args);
        return init(DmtSettings.getInstance(arguments.getSettingsFile()), arguments.getLoggingProperties());
    }

    /**
     * Returns false only when `configureServerBy` reports an SSL failure; other configuration
     * problems throw. On success it prints the properties, applies the console flag, then loads
     * stored tasks and restarts them.
     */
    private static boolean init(DmtSettings settings, String loggingProperties) throws Exception {
        dmtSettings = settings;
        initLogging(loggingProperties);

        String outMessage = "\n-----------------------------------\n"
                + "Loaded properties file: " + dmtSettings.getPropertiesFileName()
                + String.format("\nUser name: %s", System.getProperty("user.name"))
                + String.format("\nUser home: %s", FileUtils.getUserHome())
                + "\n-----------------------------------";
        Log.writeInfo(outMessage);

        boolean configResult = configureServerBy();

        if (configResult) {
            printProperties(serverPort, sslEnabled, isNeedClientAuth);
            LoggerManager.setWriteToConsole(arguments.isConsoleOn());
            //update state of already existing tasks if it's possible
            DmtResourceController.getInstance().loadStorage();
            try {
                DmtResourceController.getInstance().restart();
            } catch (Throwable th) {
                Log.writeError(th);
                throw new DmtInvalidConfigException("Tasks can't restart.");
            }
        }

        return configResult;
    }

    /**
     * Order matters: validation throws on bad settings, SSL failures return false, and a Redshift
     * driver failure rethrows the original exception while a source driver failure is wrapped. The
     * controller is initialized last, only after both drivers are registered.
     */
    private static boolean configureServerBy() throws Exception {
        if (!isValidSetting()) {
            throw new DmtInvalidConfigException("File settings.properties is invalid.");
        }
        serverPort = dmtSettings.getPort();
        // Each boolean uses the field's current value as its default, which is false on first
        // start.
        sslEnabled = DmtSettings.getBooleanProperty(dmtSettings.getSslOption(), sslEnabled);
        isNeedClientAuth = DmtSettings.getBooleanProperty(dmtSettings.getSslRequireClientAuthentication(), isNeedClientAuth);

        Path path = dmtSettings.getSeedDatFolder();
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }
        Log.writeInfo("Setting up secure environment at \"%s\"", path);
        AESCryptographicService cryptoService = AESCryptographicService.getInstance(path);

        // check password for keystore & truststore
        if (sslEnabled) {
            try {
                setSslOptions(cryptoService);
            } catch (Exception ex) {
                Log.writeError("The agent could not be started with SSL mode enabled. Please reconfigure the agent. Reason: %s", null, ex.getMessage());
                return false;
            }
        }

        try {
            // The Redshift driver is always loaded, from its own directory, whatever the source
            // vendor is.
            DmtResourceController.setRedshiftDriverInfo(registerJdbcDriver(Vendor.REDSHIFT));
        } catch(Exception ex) {
            Log.writeInfo("%s JDBC driver is not uploaded: %s", Vendor.REDSHIFT.toString(), ex.getMessage());
            throw ex;
        }

        // `isValidSetting` has already rejected a vendor name that maps to null or throws, so
        // `vendor` is usable here.
        Vendor vendor = Vendor.valueOfIgnoreCase(dmtSettings.getVendor());
        try {
            DmtResourceController.setSourceDriverInfo(registerJdbcDriver(vendor));
        } catch(Exception ex) {
            String errMessage = String.format("%s JDBC driver is not uploaded: %s", vendor.toString(), ex.getMessage());
            Log.writeInfo(errMessage);
            throw new DmtInvalidConfigException(errMessage);
        }

        //init main objects
        DmtInstanceProperties instanceProperties = new DmtInstanceProperties(dmtSettings);
        DmtResourceController.getInstance().init(instanceProperties);

        return true;
    }

    // checks configuration before service startup
    private static boolean isValidSetting() {
        // The port must be present and parse as an `int`; for example, "8192" passes, "" fails,
        // and "80a" throws `NumberFormatException`, which is caught and returns false. The range
        // is not checked, so "70000" passes here.
        String port = null;
        try {
            port = dmtSettings.getPort();
            if (isEmpty(port)) {
                Log.writeInfo(String.format("Check settings.properties file please, port value is required!"));
                return false;
            } else {
                Integer.parseInt(port);
            }
        } catch (Throwable th) {
            Log.writeInfo(String.format("Check settings.properties file please, %s value is invalid: %s",
                    DmtSettings.KEY.PORT_SETTING_NAME.getKeyName(), port), th);
            return false;
        }

        String vendor = dmtSettings.getVendor();
        if (isEmpty(vendor)) {
            Log.writeInfo("Check settings.properties file please, %s value is required!", DmtSettings.KEY.VENDOR_SETTING_NAME.getKeyName());
            return false;
        } else {
            try {
                // A vendor that maps to null and one that makes the lookup throw both give the
                // same "not supported" message.
                if (Vendor.valueOfIgnoreCase(vendor) == null) {
                    Log.writeInfo("Check settings.properties file please, %s value is invalid or this vendor: %s is not supported yet.", DmtSettings.KEY.VENDOR_SETTING_NAME.getKeyName(), vendor);
                    return false;
                }
            } catch (Throwable th) {
                Log.writeInfo("Check settings.properties file please, %s value is invalid or this vendor: %s is not supported yet.", DmtSettings.KEY.VENDOR_SETTING_NAME.getKeyName(), vendor);
                return false;
            }
        }

        // The driver directory is only checked for being non-empty, not for existing.
        String driversPath = dmtSettings.getDriverDirPath();
        if (isEmpty(driversPath)) {
            Log.writeInfo("Check settings.properties file please, %s value is required!", DmtSettings.KEY.DRIVER_DIR_PATH_SETTING_NAME.getKeyName());
            return false;
        }

        return true;
    }

    /**
     * Only null and "" count as empty; a string of spaces counts as present.
     */
    private static boolean isEmpty(String port) {
        return port == null || "".equals(port);
    }

    private static boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists() && !file.isDirectory();
    }

    private static void closeUsedResources() {
        Log.writeInfo("Server start shutdown...");
        DmtResourceController.getInstance().shutdown();
    }

    private static void err(String str, Throwable th) {
        if (th != null) {
            th.printStackTrace();
        }
        System.err.println(str);
    }

    /**
     * The key's string is passed to `encryptData` alongside the password, and `setSslOptions`
     * passes the same string to `decryptData`, so the two must stay in step. Any other parameter
     * key writes nothing.
     */
    private static void storeSslOptions(Arguments arguments, Path file, AESCryptographicService aesCryptographicService) throws Exception {
        if (arguments.getParameterKey() == Arguments.KEY.KEYSTORE) {
            DmtSettings.storeProperties(
                    file,
                    DmtSettings.KEY.SSL_KEYSTORE_PASSWORD.getKeyName(),
                    aesCryptographicService.encryptData(Arguments.KEY.KEYSTORE.getString(), arguments.getParameterValue())
            );
            Log.writeInfo("Stored password for keystore.");
        }
        else if (arguments.getParameterKey() == Arguments.KEY.TRUSTSTORE) {
            DmtSettings.storeProperties(
                    file,
                    DmtSettings.KEY.SSL_TRUSTSTORE_PASSWORD.getKeyName(),
                    aesCryptographicService.encryptData(Arguments.KEY.TRUSTSTORE.getString(), arguments.getParameterValue())
            );
            Log.writeInfo("Stored password for truststore.");
        }
    }

    /**
     * Each check throws `DmtInvalidConfigException` at the first problem, in this order: keystore
     * path, truststore path, keystore password, truststore password. `configureServerBy` logs the
     * message and returns false.
     */
    private static void setSslOptions(AESCryptographicService aesCryptographicService) throws Exception {
        if (sslEnabled) {
            keystoreFilePath = dmtSettings.getSslKeystorePath();
            if (isEmpty(keystoreFilePath)) {
                throw new DmtInvalidConfigException("The keystore file isn't specified.");
            }
            truststoreFilePath = dmtSettings.getSslTruststorePath();
            if (isEmpty(truststoreFilePath)) {
                throw new DmtInvalidConfigException("The truststore file isn't specified.");
            }

            String sslKeystorePassword = dmtSettings.getSslKeystorePassword();
            if (isEmpty(sslKeystorePassword)) {
                throw new DmtInvalidConfigException("The password for keystore isn't specified.");
            }
            SelfSignedCertificateManager sslValidator = new SelfSignedCertificateManager();
            try {
                // A decryption failure and a password that `checkPassword` rejects for the store
                // file give the same "incorrect" message.
                keystorePassword = aesCryptographicService.decryptData(
                        Arguments.KEY.KEYSTORE.getString(), sslKeystorePassword);
            }
            catch (Exception ex) {
                throw new DmtInvalidConfigException("The password for keystore is incorrect.");
            }
            if (keystorePassword == null || !sslValidator.checkPassword(keystoreFilePath, keystorePassword)) {
                throw new DmtInvalidConfigException("The password for keystore is incorrect.");
            }

            String sslTruststorePassword = dmtSettings.getSslTruststorePassword();
            if (isEmpty(sslTruststorePassword)) {
                throw new DmtInvalidConfigException("The password for truststore isn't specified.");
            }
            try {
                truststorePassword = aesCryptographicService.decryptData(
                        Arguments.KEY.TRUSTSTORE.getString(), sslTruststorePassword);
            }
            catch (Exception ex) {
                throw new DmtInvalidConfigException("The password for truststore is incorrect.");
            }
            if (truststorePassword == null || !sslValidator.checkPassword(truststoreFilePath, truststorePassword)) {
                throw new DmtInvalidConfigException("The password for truststore is incorrect.");
            }
        }
    }

    /**
     * Registers every resource found by scanning the `com.amazon.dmt` package, Jackson JSON
     * support, and a logging feature that records payloads of any kind.
     */
    public static ResourceConfig createApp() {
        return new ResourceConfig(DmtApplicationEventListener.class).packages("com.amazon.dmt")
                .register(JacksonFeature.class)
                .register(new LoggingFeature(Logger.getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), LoggingFeature.Verbosity.PAYLOAD_ANY))
                .setApplicationName("Amazon Data Migration Tool");
    }

    /**
     * ONLY FOR TEST FROM ExtractorServer!
     */
    public static ResourceConfig createAppForTest(String settingsPath) throws Exception {
        // Runs the full startup path, including driver loading and task restart, before building
        // the app. This version also registers `ExtractorResponseFilter`, which `createApp` does
        // not.
        init(new String[]{settingsPath});

        return new ResourceConfig(DmtApplicationEventListener.class).packages("com.amazon.dmt")
                .register(JacksonFeature.class)
                .register(ExtractorResponseFilter.class)
                .register(new LoggingFeature(Logger.getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), LoggingFeature.Verbosity.PAYLOAD_ANY))
                .setApplicationName("Amazon Data Migration Tool");
    }

    /**
     * Redshift drivers come from their own directory and all other vendors from the general driver
     * directory. The driver class and minimum version come from `VendorUtils`, and the returned
     * string is handed to the controller.
     */
    private static String registerJdbcDriver(Vendor vendor) throws Exception {
        return JdbcTools.loadDriver(vendor,
                VendorUtils.getDriverClass(vendor),
                VendorUtils.getDriverMinimumVersion(vendor),
                vendor == Vendor.REDSHIFT ? dmtSettings.getRedshiftDriverDirPath() : dmtSettings.getDriverDirPath());
    }

    /**
     * Reflects the value set by the most recent `configureServerBy` run; it is false before
     * `init`.
     */
    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    private static void printUsage() {
        System.err.println();
        // Printed to standard error after an argument error.
        System.err.println("Usage: java -jar <sct-extractor>.jar [settings_file] [-import -key controllerTruststorePassword|controllerKeystorePassword -value <<password>>]");
        System.err.println();
    }

    @Deprecated
    private static synchronized void printProperties(String serverPort, boolean sslMode, boolean needClientAuth) {
        if (!arguments.isImportStage()) {
            String outMessage = "Controller properties:\n-----------------------------------\n"
                    + "Agent version: " + DmtResourceController.getInstance().getAgentVersion() + "\n"
                    + "Properties file: " + dmtSettings.getPropertiesFileName() + "\n"
                    + "Port: " + serverPort + "\n"
                    + "SSL support: " + sslMode + (sslMode ? ("\nSSL require client authentication: " + needClientAuth) : "") + "\n"
                    + "Vendor: " + dmtSettings.getVendor() + "\n"
                    + "Vendor driver jar(s): " + dmtSettings.getDriverDirPath() + "\n"
                    + "Redshift driver jar: " + dmtSettings.getRedshiftDriverDirPath()
                    + String.format("\nWorking folder: %s", dmtSettings.getOutputFolder())
                    + String.format("\nInstance folder: %s", dmtSettings.getInstancePrivateFolder())
                    + String.format("\nStart fetch size: %s", dmtSettings.getStartFetchSizeRAW())
                    + String.format("\nOut file size: %s", dmtSettings.getOutFileSize())
                    + "\n-----------------------------------";
            Log.writeInfo(outMessage);
            Log.writeDebug("%s", "Instance properties:\n-----------------------------------\n"
                    + dmtSettings.toString()
                    + "\n-----------------------------------");

            // log system info:

            outMessage = "";

            // system info:

            try {
                ZonedDateTime zonedDateTime = Instant.now().atZone(ZoneOffset.systemDefault());
                ZoneOffset offset = zonedDateTime.getOffset();
                // A UTC offset prints as "Z", so it is shown as "+00:00" to match other zones; a
                // +02:00 zone prints "+02:00" unchanged.
                outMessage += "\nSystem Property:"
                        + "\n  java.version=" + System.getProperty("java.version")
                        + "\n  user.timezone=" + System.getProperty("user.timezone")
                        + "\n  timezone.offset=" + (("Z".equals(offset.toString())) ? "+00:00" : offset)
                        + "\nEnvironment:"
                        + "\n  COMPUTERNAME=" + System.getenv("COMPUTERNAME")
                        + "\n  HOSTNAME= " + System.getenv("HOSTNAME");
                // Runs the external `hostname` command and keeps only its first
                // whitespace-separated token, or "null" when there is no output.
                try (InputStream stream = Runtime.getRuntime().exec("hostname").getInputStream();
                     Scanner s = new Scanner(
                                (stream),
                                Charset.defaultCharset()
                        )
                ) {
                    outMessage += ("\nExecuting 'hostname' command : " + ((s.hasNext()) ? s.next().trim() : "null"));
                }

                // Network info:

                InetAddress local = InetAddress.getLocalHost();
                outMessage += "\n\nInetAddress.getLocalHost() result:"
                        + "\nInetAddress.getLocalHost()=" + local.toString()
                        + "\nInetAddress.getLocalHost().getCanonicalHostName()=" + local.getCanonicalHostName()
                        + "\nInetAddress.getLocalHost().getHostAddress()=" + local.getHostAddress()
                        + "\nInetAddress=" + local.getHostName()
                        + "\n-----------------------------------";

                outMessage += "\n\nNetwork Interfaces:";

                // Writes one line per address of each interface. `isReachable(1)` allows 1 ms per
                // address, and each canonical-name lookup may query DNS. An address whose bytes
                // equal `getLocalHost()`'s is marked as equal.
                Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
                while (eni.hasMoreElements()) {
                    NetworkInterface ni = eni.nextElement();
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        InetAddress addr = interfaceAddress.getAddress();
                        outMessage += ("\n Network Interface <" + ni.getDisplayName()
                                + "> has inet " + interfaceAddress
                                + "; {" + addr.getCanonicalHostName() + "}; ["
                                + "isAnyLocalAddress()=" + Boolean.toString(addr.isAnyLocalAddress())
                                + "; isLinkLocalAddress()=" + Boolean.toString(addr.isLinkLocalAddress())
                                + "; isLoopbackAddress()=" + Boolean.toString(addr.isLoopbackAddress())
                                + "; isMulticastAddress()=" + Boolean.toString(addr.isMulticastAddress())
                                + "; isReachable(1)=" + Boolean.toString(addr.isReachable(1))
                                + "; isSiteLocalAddress()=" + Boolean.toString(addr.isSiteLocalAddress()) + "]");
                        if (Arrays.equals(local.getAddress(), addr.getAddress())) {
                            outMessage += ("; [EQUALS to InetAddress.getLocalHost()="
                                    + InetAddress.getLocalHost().getHostAddress() + "]");
                        }
                    }
                }
            } catch (IOException e) {
                // Any `IOException` in this block, such as an unknown local host or a failed
                // interface listing, stops collection; the partial text plus the exception message
                // is still logged.
                outMessage += ("\n" + e.getMessage());
            }

            outMessage += "\n-----------------------------------";
            Log.writeTrace("%s", outMessage);
        }
    }

    private static void disableIllegalAccessWarning(){
        try {
            // Get the theUnsafe field, and make it accessible.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe  supressUnsafeWarnings = (Unsafe) unsafeField.get(null);

            // Get the IllegalAccessLogger class and its logger field.
            Class loggerClazz = Class.forName("jdk.internal.module.IllegalAccessLogger");
            Field logger = loggerClazz.getDeclaredField("logger");

            // Set the logger field to null to disable the warning.
            // staticFieldBase = IllegalAccessLogger.class, get the memory offset to the field, set the field value to null.
            supressUnsafeWarnings.putObjectVolatile(loggerClazz, supressUnsafeWarnings.staticFieldOffset(logger), null);
        }
        catch (Exception ex) { /* Continue anyway */ }
    }
}
