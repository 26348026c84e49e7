/*
 * Runs an interactive console session that asks for the settings of one instance and writes them
 * to its properties file. configureProperties asks its questions in a fixed order: source vendor,
 * port, the source and Redshift JDBC driver jars, output folder, agent name, private folder, and
 * then SSL with keystore and truststore details. The answers collect in an ordered map, which is
 * stored in a single step at the end. The private prompt helpers share one pattern: show a
 * message, use a default on blank input where one exists, and ask again with a second message
 * until a check passes. All of them read through the shared static console, and every line prompt
 * goes through readLine, which ends the program when the console returns null.
 */
package com.amazon.dmt;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.Validator;
import com.amazon.dmt.extractor.VendorSettingsDefault;
import com.amazon.dmt.extractor.VendorUtils;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.Console;
import com.amazon.dmt.tools.FileUtils;
import com.amazon.dmt.tools.LoaderTools;
import com.amazon.dmt.tools.ValidationUtils;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Predicate;

/**
 * Class Configurator interactively reads the instance settings from the console
 * and stores them in the properties file.
 */
public final class Configurator {

    /**
     * Shared by every prompt helper. It can be null, which configureProperties checks before
     * asking anything.
     */
    private static Console console = Console.getConsole();

    /**
     * Appended to prompt texts so the user's answer starts one space after the message.
     */
    private static String GAP = " ";

    private Configurator() {
    }

    /**
     * <p>
     * This method is used to delete old seed file from the 'private' folder.
     * </p>
     * <p>
     * The file may be located in the following path:
     * {private_folder}/dmt/{port}/seed.dat.
     * </p>
     * 
     * @param folder Path to private folder where the old file is looked for.
     * @param port   Port for which DMT instance is configured.
     */
    private static void cleaningOldSeedDat(final String folder, final String port) {
        // try to clean this file
        Path oldSeedDatFile = Paths.get(String.join(FileSystems.getDefault().getSeparator(), folder, "dmt",
                port, "seed.dat"));
        // Example: folder /home/u/private and port 8080 give /home/u/private/dmt/8080/seed.dat. A
        // missing file is skipped with no message.
        if (Files.exists(oldSeedDatFile)) {
            try {
                Files.delete(oldSeedDatFile);
                Log.writeWarning("Backward compatibility mode. Deleting \"seed.dat\" file from %s.",
                        oldSeedDatFile);
            } catch (Exception ex) {
                // failing to delete the old file is only reported as a warning
                Log.writeWarning("Backward compatibility mode. Failed deleting old file %s.\nError: %s",
                        oldSeedDatFile, ex.getMessage());
            }
        }
    }

    /**
     * Read all the changes of settings and propagate them in properties file.
     * Errors are reported to the console.
     *
     * @param settings
     */
    public static void configureProperties(DmtSettings settings) {
        // Without a console nothing can be asked, so the method prints a localized error to
        // standard error and returns before any setting is read or written.
        if (console == null) {
            System.err.println(ServiceValidator.getResourceBundle().getString("configurator.console.error"));
            return;
        }

        printHeader(console);

        try {
            // Insertion order is kept, so the entries reach storeProperties in the order the
            // questions were asked. Nothing goes into the main properties file until every
            // question is answered.
            Map<String, String> newValues = new LinkedHashMap<>();

            // Read database vendor (should be supported by current version)
            Vendor vendor = readVendor(settings);
            newValues.put(DmtSettings.KEY.VENDOR_SETTING_NAME.getKeyName(), vendor.name());

            // Read port
            String newPort = readPort(settings);

            // A port rejected by ServiceValidator.validatePort only triggers a printed notice. The
            // entered value is still saved.
            if (!ServiceValidator.validatePort(Integer.parseInt(newPort))) {
                console.printf(ServiceValidator.getResourceBundle().getString("configurator.port.instance"), newPort);
            }

            newValues.put(DmtSettings.KEY.PORT_SETTING_NAME.getKeyName(), newPort);

            String className = VendorUtils.getDriverClass(vendor);
            String driverMinimumVersion = VendorUtils.getDriverMinimumVersion(vendor);
            String jdbcJars = getDriverJarsFromSettings(vendor, settings);
            // Even after readDriver accepted the files, ServiceValidator.checkDriver must find the
            // vendor's driver class at or above the minimum version. Each failure prints a notice
            // and asks again with an empty prompt, because the notice already serves as the
            // question.
            while (!ServiceValidator.checkDriver(jdbcJars, className, driverMinimumVersion, vendor)) {
                console.printf(ServiceValidator.getResourceBundle().getString("configurator.jdbc.reread.version")
                        + GAP, vendor.name(), driverMinimumVersion);
                jdbcJars = getDriverJarsFromSettingsClear(vendor, settings);
            }
            newValues.put(DmtSettings.KEY.DRIVER_DIR_PATH_SETTING_NAME.getKeyName(), jdbcJars);

            // The Redshift driver is configured in addition to the source vendor's driver, using
            // the same check-and-ask-again loop.
            String classNameRS = VendorUtils.getDriverClass(Vendor.REDSHIFT);
            String driverMinimumVersionRS = VendorUtils.getDriverMinimumVersion(Vendor.REDSHIFT);
            String jdbcJarsRS = getDriverJarsFromSettings(Vendor.REDSHIFT, settings);
            while (!ServiceValidator.checkDriver(jdbcJarsRS, classNameRS, driverMinimumVersionRS, Vendor.REDSHIFT)) {
                console.printf(ServiceValidator.getResourceBundle().getString("configurator.jdbc.reread.version")
                        + GAP, Vendor.REDSHIFT.name(), driverMinimumVersionRS);
                jdbcJarsRS = getDriverJarsFromSettingsClear(Vendor.REDSHIFT, settings);
            }
            newValues.put(DmtSettings.KEY.REDSHIFT_DRIVER_DIR_PATH_SETTING_NAME.getKeyName(), jdbcJarsRS);

            String outputFolder = getOutputFolder(settings);
            newValues.put(DmtSettings.KEY.OUTPUT_FOLDER.getKeyName(), outputFolder);

            // Handle and read option agent.name
            String propertiesFile = DmtSettings.getInstancePropertiesFile(
                    newValues.get(DmtSettings.KEY.OUTPUT_FOLDER.getKeyName()),
                    newValues.get(DmtSettings.KEY.PORT_SETTING_NAME.getKeyName()));
            // agent.name is kept in the per-instance properties file, which is located from the
            // output folder and port just chosen. It is therefore read and written right here, not
            // through newValues.
            String agentName = LoaderTools.getPropertyFromFile(propertiesFile, "agent.name");

            // ask if we need to change agent.name
            if (Objects.nonNull(agentName) && !agentName.isEmpty()) {
                // A non-empty saved name is offered for reuse, with yes as the default. Answering
                // no clears it, so the next block asks for a new name.
                boolean isProceed = readBoolean(console,
                        String.format(
                                ServiceValidator.getResourceBundle().getString("configurator.agent.proceed"),
                                newValues.get(DmtSettings.KEY.PORT_SETTING_NAME.getKeyName()), agentName),
                        ServiceValidator.getResourceBundle().getString("configurator.agent.proceed.reenter"),
                        true);

                agentName = isProceed ? agentName : "";
            }

            // ask if we need to set a new agent.name
            if (Objects.nonNull(agentName) && agentName.isEmpty()) {
                // Reached with an empty name, either saved empty or just cleared above.
                agentName = readLine(console,
                        ServiceValidator.getResourceBundle().getString("configurator.agent.proceed.name"));
            }

            // update agent.name option
            LoaderTools.storePropertyToFile(propertiesFile, "agent.name", agentName);

            String privateFolder = getPrivateFolder(settings);
            newValues.put(DmtSettings.KEY.PRIVATE_FOLDER.getKeyName(), privateFolder);
            boolean saveChanges = false;

            // Repeats until the configuration is accepted. Turning SSL on ends the loop once the
            // store details are read. Turning SSL off ends it only if the user confirms the
            // insecure mode; otherwise the SSL question is asked again.
            while (!saveChanges) {
                boolean newSSL = isNewSSL(settings);
                newValues.put(DmtSettings.KEY.SSL_OPTION_NAME.getKeyName(), newSSL ? "ON" : "OFF");
                if (newSSL) {
                    Path privatePath = Paths.get(privateFolder);
                    Path path = privatePath;
                    console.printf(ServiceValidator.getResourceBundle().getString("configurator.set.secure"), path);

                    // Makes sure the private folder exists before the cryptographic service is set
                    // up on it.
                    if (!Files.exists(path)) {
                        Files.createDirectories(path);
                    }

                    // The service obtained for the private folder is used below, and both store
                    // passwords pass through its encryptData before entering newValues.
                    AESCryptographicService instance = AESCryptographicService.getInstance(path);

                    instance.initializationSeed(path);

                    String keystore = getKeyStoreLocation(settings);
                    newValues.put(DmtSettings.KEY.SSL_KEYSTORE_PATH_NAME.getKeyName(), keystore);

                    String keyPassword = "";

                    try {
                        keyPassword = getKeyStorePassword();
                        // checkKeystorePassword keeps asking until ServiceValidator.checkPassword
                        // accepts the password for the chosen keystore, so only an accepted
                        // password is encrypted.
                        keyPassword = checkKeystorePassword(keystore, keyPassword);
                    } catch (NullPointerException npe) {
                        // keep the password read so far
                    }

                    newValues.put(DmtSettings.KEY.SSL_KEYSTORE_PASSWORD.getKeyName(),
                            instance.encryptData(Arguments.KEY.KEYSTORE.getString(), keyPassword));

                    // Client authentication is asked only when SSL is on. With SSL off, no entry
                    // for it is added to newValues.
                    boolean newMutualSSL = getNewMutualSSL(settings);
                    newValues.put(DmtSettings.KEY.SSL_REQUIRE_CLIENT_AUTHENTICATION.getKeyName(),
                            newMutualSSL ? "ON" : "OFF");

                    String truststore = getTrustStoreLocation(settings);
                    newValues.put(DmtSettings.KEY.SSL_TRUSTSTORE_PATH_NAME.getKeyName(), truststore);

                    String trustPassword = "";

                    try {
                        trustPassword = getTrustStorePassword();
                        trustPassword = checkTruststorePassword(truststore, trustPassword);
                    } catch (NullPointerException npe) {
                        // keep the password read so far
                    }

                    newValues.put(DmtSettings.KEY.SSL_TRUSTSTORE_PASSWORD.getKeyName(),
                            instance.encryptData(Arguments.KEY.TRUSTSTORE.getString(), trustPassword));

                    saveChanges = true;
                } else {
                    // Print notification about insecure connection
                    console.printf(ServiceValidator.getResourceBundle().getString("configurator.nonsecure"));
                    // The confirmation defaults to false. Any answer read as false sends the user
                    // back to the SSL question.
                    saveChanges = readBoolean(console,
                            ServiceValidator.getResourceBundle().getString("configurator.nonsecure.confirm") + GAP,
                            ServiceValidator.getResourceBundle().getString("configurator.nonsecure.confirm.incorrect"),
                            false);
                }
            }

            if (!newValues.isEmpty()) {
                // The collected answers are written only here, so an exception thrown earlier
                // leaves the main properties file unwritten. agent.name, however, may already have
                // been stored.
                DmtSettings.storeProperties(settings.getPropertiesFileName(), newValues);
                // try to clean this file
                cleaningOldSeedDat(privateFolder, newPort);
                console.printf(ServiceValidator.getResourceBundle().getString("configurator.success"));
            }
        } catch (Exception e) {
            // Any failure, such as an I/O error while creating the private folder, ends the
            // session with a localized message and the stack trace.
            console.printf(ServiceValidator.getResourceBundle().getString("configurator.unsuccess"), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Greets the user with the current OS user name and the home folder reported by
     * FileUtils.getUserHome.
     */
    private static void printHeader(Console console) {
        console.printf(ServiceValidator.getResourceBundle().getString("configurator.header"),
                System.getProperty("user.name"), FileUtils.getUserHome());
    }

    private static String readLine(Console console, String fmt, Object... args) {
        String rez = console.readLine(fmt, args);
        // A null answer ends the whole program with status 0. Every line prompt in this class goes
        // through here, so its callers never receive null from it; the password prompts call
        // console.readPassword directly instead.
        if (rez == null)
            System.exit(0);
        return rez;
    }

    /**
     * This method read vendor name input by user, validate it
     *
     * @param settings
     * @return
     */
    private static Vendor readVendor(DmtSettings settings) {
        String savedVendor;
        try {
            // If the saved vendor can't be read, the prompt simply shows an empty default.
            savedVendor = settings.getVendor();
        } catch (Exception e) {
            savedVendor = "";
        }
        String input = readLine(console,
                ServiceValidator.getResourceBundle().getString("configurator.vendor") + GAP, savedVendor);
        Vendor vendor = null;
        while (vendor == null) {
            try {
                // A typed answer is matched against each vendor's associated names. A blank answer
                // falls back to the saved vendor.
                if (input != null && !input.isEmpty()) {
                    vendor = Vendor.valueOfAssociatedNames(input);
                } else {
                    vendor = Vendor.valueOfIgnoreCase(settings.getVendor());
                }
                // Redshift is accepted only as the driver configured separately, never as the
                // source vendor. It is treated like an unknown name and the user is asked again.
                if (vendor == Vendor.REDSHIFT) {
                    vendor = null;
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                // Reached when the name is unknown, the saved vendor can't be used, or Redshift
                // was chosen.
                input = readLine(console,
                        ServiceValidator.getResourceBundle().getString("configurator.vendor.notsupported"));
            }
        }
        return vendor;
    }

    public static String checkTruststorePassword(String truststore, String trustPassword) {
        String result = trustPassword;
        try {
            // Keeps asking until ServiceValidator.checkPassword accepts the password for the
            // truststore file.
            while (!ServiceValidator.checkPassword(truststore, result)) {
                console.printf(ServiceValidator.getResourceBundle().getString("configurator.truststore.pass.incorrect"));
                result = getTrustStorePassword();
            }
            return result;
        } catch (Exception e) {
            console.printf(ServiceValidator.getResourceBundle().getString("configurator.truststore.pass.incorrect"));
            // If the check throws, a fresh password is read and the whole check restarts by
            // recursion, so each such failure adds a stack frame.
            return checkTruststorePassword(truststore, getTrustStorePassword());
        }
    }

    public static String checkKeystorePassword(String keystore, String keystorePassword) {
        String result = keystorePassword;
        try {
            // Same loop and recursive retry as checkTruststorePassword, using the keystore
            // messages.
            while (!ServiceValidator.checkPassword(keystore, result)) {
                console.printf(ServiceValidator.getResourceBundle().getString("configurator.keystore.pass.incorrect"));
                result = getKeyStorePassword();
            }
            return result;
        } catch (Exception e) {
            console.printf(ServiceValidator.getResourceBundle().getString("configurator.keystore.pass.incorrect"));
            return checkKeystorePassword(keystore, getKeyStorePassword());
        }
    }

    public static String getDriverDirPath(DmtSettings settings, Vendor vendor) {
        String driverDirPath = null;
        VendorSettingsDefault vendorSettingsDefault = VendorUtils.getVendorSettingsDefault(vendor);
        // The saved driver path belongs to the saved vendor, so it is reused only when that vendor
        // is the one asked for. Choosing a different source vendor than the saved one falls back
        // to the new vendor's default driver files.
        Vendor settingsVendor = Vendor.valueOfIgnoreCase(settings.getVendor());

        if (vendor.equals(settingsVendor)) {
            driverDirPath = settings.getDriverDirPath();
        }

        if (driverDirPath == null || driverDirPath.isEmpty()) {
            driverDirPath = vendorSettingsDefault.getDriverFiles();
        }
        return driverDirPath;
    }

    public static String getRsDriverDirPath(DmtSettings settings) {
        String driverDirPath = null;
        VendorSettingsDefault vendorSettingsDefault = VendorUtils.getVendorSettingsDefault(Vendor.REDSHIFT);

        // The Redshift driver has its own saved path, independent of the source vendor.
        driverDirPath = settings.getRedshiftDriverDirPath();

        if (driverDirPath == null || driverDirPath.isEmpty()) {
            driverDirPath = vendorSettingsDefault.getDriverFiles();
        }
        return driverDirPath;
    }

    private static String readPort(DmtSettings settings) {
        return readString(console,
                String.format(ServiceValidator.getResourceBundle().getString("configurator.port.listening") + GAP,
                        settings.getPort()),
                ServiceValidator.getResourceBundle().getString("configurator.port.reread") + GAP,
                settings.getPort(), (String port) -> {
                    try {
                        int tmp = Integer.parseInt(port);
                        // Accepts 1 to 65535. For example, 0, 70000 or 80a lead to the re-enter
                        // prompt, while a blank answer keeps the saved port.
                        return (tmp > 0) && (tmp <= 65535);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                });
    }

    private static String readDriver(Console console, Vendor vendor, String message, String defaultValue,
            DmtSettings settings) {
        String input = readLine(console, message);
        String result = null;
        while (result == null) {
            try {
                // Blank input means the default path. Quotes are stripped, so a path pasted in
                // quotes still works.
                result = (input != null && !input.isEmpty()) ? input.trim() : defaultValue;
                result = result.replace("\"", "").trim();
                // The value may list several jars separated by semicolons. Each one must exist,
                // pass checkFilePermission and be a regular file; for example,
                // /opt/a.jar;/opt/b.jar is checked as two files.
                for (String rez : result.split(";")) {
                    checkDriverByCondition(console, ValidationUtils.isSpecifiedFileExists(rez),
                            ServiceValidator.getResourceBundle().getString("configurator.jdbc.reread.existence") + GAP,
                            vendor.name(), VendorUtils.getDriverMinimumVersion(vendor), settings.getDriverDirPath());
                    checkDriverByCondition(console, ValidationUtils.checkFilePermission(rez),
                            ServiceValidator.getResourceBundle().getString("configurator.jdbc.reread.permission") + GAP,
                            vendor.name(), VendorUtils.getDriverMinimumVersion(vendor), settings.getDriverDirPath());
                    checkDriverByCondition(console, ValidationUtils.isRegularFile(rez),
                            ServiceValidator.getResourceBundle().getString("configurator.jdbc.reread.notafile") + GAP,
                            vendor.name(), VendorUtils.getDriverMinimumVersion(vendor), settings.getDriverDirPath());
                }

            } catch (Exception e) {
                // checkDriverByCondition already printed the reason and the question, so the next
                // answer is read with an empty prompt.
                input = readLine(console, ""); // to repeat last message
                result = null;
            }
        }

        return result;
    }

    private static void checkDriverByCondition(Console console, boolean condition,
            String message, String vendorName, String version, String driverPath) throws Exception {
        // Prints the message formatted with the vendor name, the minimum driver version and the
        // saved driver path. It then throws, so readDriver's catch asks again.
        if (!condition) {
            console.printf(message, vendorName, version, driverPath);
            throw new Exception();
        }
    }

    private static String getDriverJarsFromSettings(Vendor vendor, DmtSettings settings) {
        String driverDirPath = (vendor == Vendor.REDSHIFT) ? getRsDriverDirPath(settings)
                : getDriverDirPath(settings, vendor);
        // The prompt shows the vendor and its current driver path. The Redshift path comes from
        // its own setting.
        return readDriver(console, vendor, String.format(
                ServiceValidator.getResourceBundle().getString("configurator.jdbc") + GAP, vendor.name(), driverDirPath),
                driverDirPath, settings);
    }

    private static String getDriverJarsFromSettingsClear(Vendor vendor, DmtSettings settings) {
        String driverDirPath = (vendor == Vendor.REDSHIFT) ? getRsDriverDirPath(settings)
                : getDriverDirPath(settings, vendor);
        // Same as getDriverJarsFromSettings, but with an empty prompt. It is used after a failed
        // driver check whose notice already asked the question.
        return readDriver(console, vendor, "",
                driverDirPath, settings);
    }

    private static String getOutputFolder(DmtSettings settings) {
        ResourceBundle resourceBundle = ServiceValidator.getResourceBundle();
        // A blank answer keeps the saved output folder. The three messages cover the first
        // question, a folder without access, and a path that can't be used.
        return readFolder(console,
                String.format(resourceBundle.getString("configurator.outputfolder") + GAP,
                        settings.getOutputFolder()),
                String.format(resourceBundle.getString("configurator.outputfolder.permission") + GAP,
                        settings.getOutputFolder()),
                String.format(resourceBundle.getString("configurator.outputfolder.notexist") + GAP,
                        settings.getOutputFolder()),
                settings.getOutputFolder());
    }

    private static String getPrivateFolder(DmtSettings settings) {
        ResourceBundle resourceBundle = ServiceValidator.getResourceBundle();
        // Same rules as getOutputFolder, for the private folder.
        return readFolder(console,
                String.format(resourceBundle.getString("configurator.privatefolder") + GAP,
                        settings.getPrivateFolder()),
                String.format(resourceBundle.getString("configurator.privatefolder.permission") + GAP,
                        settings.getPrivateFolder()),
                String.format(resourceBundle.getString("configurator.privatefolder.notexist") + GAP,
                        settings.getPrivateFolder()),
                settings.getPrivateFolder());
    }

    private static boolean isNewSSL(DmtSettings settings) {
        boolean isSSL;
        try {
            // A saved option that can't be read counts as SSL off.
            isSSL = DmtSettings.getBooleanProperty(settings.getSslOption(), false);
        } catch (Exception e) {
            isSSL = false;
        }
        ResourceBundle resourceBundle = ServiceValidator.getResourceBundle();
        // The default choice is shown in capitals: YES/no when SSL is saved as on, yes/NO when it
        // is off. The saved state is also readBoolean's default.
        return readBoolean(console,
                String.format(resourceBundle.getString("configurator.ssl") + GAP,
                        isSSL ? "YES" : "yes",
                        isSSL ? "no" : "NO"),
                String.format(resourceBundle.getString("configurator.ssl.incorrect") + GAP,
                        isSSL ? "YES" : "NO"),
                isSSL);
    }

    private static String getKeyStoreLocation(DmtSettings settings) {
        ResourceBundle resourceBundle = ServiceValidator.getResourceBundle();
        String settingsKeystore = settings.getSslKeystorePath();
        // With a saved keystore path, a blank answer keeps it. Without one, the variant with no
        // default repeats the question until a path passes the file validator.
        if (settingsKeystore != null && !settingsKeystore.isEmpty()) {
            return readString(console,
                    String.format(resourceBundle.getString("configurator.keystore") + GAP,
                            settings.getSslKeystorePath()),
                    String.format(resourceBundle.getString("configurator.keystore.incorrect") + GAP,
                            settings.getSslKeystorePath()),
                    settingsKeystore, ServiceValidator.getFileValidator(console));
        } else {
            return readString(console,
                    String.format(resourceBundle.getString("configurator.keystore") + GAP, " "),
                    String.format(resourceBundle.getString("configurator.keystore.empty") + GAP, " "),
                    ServiceValidator.getFileValidator(console));
        }
    }

    private static String getTrustStoreLocation(DmtSettings settings) {
        ResourceBundle resourceBundle = ServiceValidator.getResourceBundle();
        String settingsTruststore = settings.getSslTruststorePath();
        // Same rule as getKeyStoreLocation, applied to the truststore.
        if (settingsTruststore != null && !settingsTruststore.isEmpty()) {
            return readString(console,
                    String.format(resourceBundle.getString("configurator.truststore") + GAP,
                            settings.getSslTruststorePath()),
                    String.format(resourceBundle.getString("configurator.truststore.incorrect") + GAP,
                            settings.getSslTruststorePath()),
                    settingsTruststore, ServiceValidator.getFileValidator(console));
        } else {
            return readString(console,
                    String.format(resourceBundle.getString("configurator.truststore") + GAP, " "),
                    String.format(resourceBundle.getString("configurator.truststore.empty") + GAP, " "),
                    ServiceValidator.getFileValidator(console));
        }
    }

    private static String getKeyStorePassword() {
        return readPassword(console,
                ServiceValidator.getResourceBundle().getString("configurator.keystore.pass") + GAP,
                ServiceValidator.getResourceBundle().getString("configurator.keystore.pass.reenter") + GAP,
                ServiceValidator.getResourceBundle().getString("configurator.keystore.pass.enter") + GAP);
    }

    @SuppressWarnings("unused")
    private static String getKeyStorePasswordEmpty() {
        return readPassword(console, "",
                ServiceValidator.getResourceBundle().getString("configurator.keystore.pass.reenter") + GAP,
                ServiceValidator.getResourceBundle().getString("configurator.keystore.pass.enter") + GAP);
    }

    private static String getTrustStorePassword() {
        return readPassword(console,
                ServiceValidator.getResourceBundle().getString("configurator.truststore.pass") + GAP,
                ServiceValidator.getResourceBundle().getString("configurator.truststore.pass.reenter") + GAP,
                ServiceValidator.getResourceBundle().getString("configurator.truststore.pass.enter") + GAP);
    }

    private static boolean getNewMutualSSL(DmtSettings settings) {
        ResourceBundle resourceBundle = ServiceValidator.getResourceBundle();
        // The saved client-authentication flag sets the capitalized default and readBoolean's
        // default, as in isNewSSL.
        boolean isMutualSSL = DmtSettings.getBooleanProperty(settings.getSslRequireClientAuthentication(), false);
        return readBoolean(console,
                String.format(resourceBundle.getString("configurator.mutual") + GAP,
                        isMutualSSL ? "YES" : "yes",
                        isMutualSSL ? "no" : "NO"),
                String.format(resourceBundle.getString("configurator.mutual.incorrect") + GAP,
                        isMutualSSL ? "YES" : "NO"),
                isMutualSSL);
    }

    private static boolean readBoolean(Console console, String message, String reEnterMessage, boolean defaultValue) {
        boolean result = false;
        String input = readLine(console, message);
        boolean isCompleted = false;
        // Loops while DmtSettings.getBooleanProperty rejects the text with a ClassCastException.
        // Each rejection shows reEnterMessage.
        while (!isCompleted) {
            try {
                result = DmtSettings.getBooleanProperty(input, defaultValue);
                isCompleted = true;
            } catch (ClassCastException e) {
                input = readLine(console, reEnterMessage);
            }
        }
        return result;
    }

    private static String readString(Console console, String message, String reEnterMessage, String defaultValue,
                                     Predicate<String> validator) {
        String input = readLine(console, message).trim();
        String result = null;
        while (result == null) {
            // A blank first answer takes the default, and a null default means asking again. A
            // value that fails the validator is discarded and asked for again.
            if (input != null && !input.isEmpty()) {
                result = input;
            } else {
                result = defaultValue;
            }
            if (result == null) {
                input = readLine(console, reEnterMessage);
            }
            else if (validator != null && !validator.test(result)) {
                input = readLine(console, reEnterMessage);
                result = null;
            }
        }
        return result;
    }

    private static String readString(Console console, String message, String reEnterMessage,
                                     Predicate<String> validator) {
        String input = readLine(console, message).trim();
        String result = null;
        while (result == null) {
            // There is no default here, so only a non-blank answer that passes the validator ends
            // the loop.
            if (input != null && !input.isEmpty()) {
                result = input;
            }
            if (result == null) {
                input = readLine(console, reEnterMessage);
            } else if (validator != null && !validator.test(result)) {
                input = readLine(console, reEnterMessage);
                result = null;
            }
        }
        return result;
    }

    private static String readFolder(Console console, String message, String reEnterMessageNoAccess, String reEnterMessageNotExist, String defaultValue) {
        String input = readLine(console, message);
        String result = null;
        while (result == null) {
            if (input != null && !input.isEmpty()) {
                result = input;
            } else {
                result = defaultValue;
            }
            if (result == null) {
                input = readLine(console, reEnterMessageNotExist);
                continue;
            }
            // Quotes are removed and the path is trimmed before any file system check.
            result = result.replace("\"", "").trim();
            try {
                Path path = Paths.get(result);
                // An existing folder must pass Validator.folderAccessValidator. A missing folder
                // must be absolute with an existing root, and is then created with mkdirs. For
                // example, /data/out is created when its root exists, while out/data is rejected
                // as relative.
                if (Files.exists(path) && Files.isDirectory(path)) {
                    if (!Validator.folderAccessValidator().test(path)) {
                        input = readLine(console, reEnterMessageNoAccess);
                        result = null;
                    }
                } else if (!path.isAbsolute()) {
                    input = readLine(console, reEnterMessageNotExist);
                    result = null;
                } else if (!Files.exists(path.getRoot())) {
                    input = readLine(console, reEnterMessageNotExist);
                    result = null;
                } else if (!new File(result).mkdirs()) {
                    input = readLine(console, reEnterMessageNoAccess);
                    result = null;
                }
            } catch (Exception e) { //chars like < or * are not accepted by linux or windows
                input = readLine(console, reEnterMessageNotExist);
                result = null;
            }
        }
        return result;
    }

    private static String readPassword(Console console, String promptMessage, String confirmMessage,
                                       String reEnterMessage) {
        boolean passwordsAreEqual = false;
        String password1 = "";
        while (!passwordsAreEqual) {
            // Empty entries are rejected with reEnterMessage before the confirmation is asked.
            char[] passwordArray = console.readPassword(promptMessage);
            String input = new String(passwordArray);
            password1 = null;
            while (password1 == null) {
                if (!input.isEmpty()) {
                    password1 = input;
                }
                if (password1 == null) {
                    passwordArray = console.readPassword(reEnterMessage);
                    input = new String(passwordArray);
                }
            }
            passwordArray = console.readPassword(confirmMessage);
            input = new String(passwordArray);
            String password2 = null;
            while (password2 == null) {
                if (!input.isEmpty()) {
                    password2 = input;
                }
                if (password2 == null) {
                    passwordArray = console.readPassword(reEnterMessage);
                    input = new String(passwordArray);
                } else if (!password2.equals(password1)) {
                    console.printf(ServiceValidator.getResourceBundle().getString("configurator.pass.notmutch"));
                } else {
                    passwordsAreEqual = true;
                }
            }
        }
        return password1;
    }

}
