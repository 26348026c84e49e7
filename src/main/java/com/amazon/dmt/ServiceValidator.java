/*
 * Checks the agent's settings before its command-line stages run, and gives those stages their
 * help, error and prompt texts from one resource bundle. validateProperties drives the check. It
 * hands one shared list to the private checkDriver, checkFolder, checkBoolean, checkStore and
 * checkStorePassword helpers, each of which appends a formatted message instead of throwing, and
 * it throws once at the end so a single run reports every problem. The public checkDriver,
 * checkPassword, validatePort and getFileValidator each answer one question with a boolean or a
 * predicate and never throw. The only state is the static bundle, and the private constructor
 * keeps the class from being instantiated.
 */
package com.amazon.dmt;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.Validator;
import com.amazon.dmt.extractor.VendorUtils;
import com.amazon.dmt.tools.Console;
import com.amazon.dmt.tools.JdbcTools;
import com.amazon.dmt.tools.ValidationUtils;
import com.amazon.sct.ssl.SelfSignedCertificateManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

/**
 * Checks of the settings for the command-line stages, with their texts (help, errors and the
 * configuration prompts) in the ServiceMessages resource bundle.
 */
final class ServiceValidator {

    /**
     * Loaded once when the class initialises; ResourceBundle.getString throws
     * MissingResourceException for an absent key, so every key used below must exist in the
     * bundle.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.amazon.dmt.ServiceMessages");

    private ServiceValidator() {
    }

    static ResourceBundle getResourceBundle() {
        return RESOURCE_BUNDLE;
    }

    static void printHelp() {
        // The usage text is used as the format string itself, so format specifiers in it are
        // expanded and a literal percent sign must be written as %%.
        System.out.printf(RESOURCE_BUNDLE.getString("help.usage"));
    }

    static void printError(String[] args) {
        // The arguments are joined with single spaces and passed as the only format argument, then
        // the usage follows on the same error stream.
        System.err.printf(RESOURCE_BUNDLE.getString("error.arguments"), String.join(" ", args));
        System.err.printf(RESOURCE_BUNDLE.getString("help.usage"));
    }

    /**
     * Checks the port, the vendor, both JDBC drivers, the working and private folders and, with
     * SSL on, the stores and their passwords. With verify every problem is also printed. Any
     * problem ends in an exception whose message lists them all.
     */
    static void validateProperties(DmtSettings settings, boolean verify) throws Exception {
        // Every check appends here instead of throwing, so one run lists all problems in the order
        // they were checked.
        List<String> errors = new ArrayList<>();
        if (verify) {
            System.out.printf(RESOURCE_BUNDLE.getString("verify.header"), settings.getPropertiesFileName());
        }
        // A missing properties file is only recorded; the remaining checks still run on whatever
        // values the settings hold.
        if (!Files.exists(Paths.get(settings.getPropertiesFileName()))) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.file"), settings.getPropertiesFileName()));
        }

        // Stays 0 when parseInt rejects the text (null also raises NumberFormatException), so one
        // range check reports both cases: "8443" passes, while "0", "70000" and "abc" all fail.
        int port = 0;
        try {
            port = Integer.parseInt(settings.getPort());
        } catch (NumberFormatException e) {
            // reported below
        }
        if (port < 1 || port > 65535) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.port"), settings.getPort()));
        }

        Vendor vendor = null;
        try {
            vendor = Vendor.valueOfIgnoreCase(settings.getVendor());
        } catch (RuntimeException e) {
            // reported below
        }
        // Vendor.REDSHIFT is refused as the source vendor. The source driver is tried only for a
        // valid vendor, because loading needs that vendor's driver class and minimum version.
        if (vendor == null || vendor == Vendor.REDSHIFT) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.vendor"), settings.getVendor()));
        } else {
            checkDriver(errors, vendor, settings.getDriverDirPath());
        }
        // The Vendor.REDSHIFT driver is checked whatever the source vendor is, even when that
        // vendor was refused.
        checkDriver(errors, Vendor.REDSHIFT, settings.getRedshiftDriverDirPath());

        checkFolder(errors, DmtSettings.KEY.OUTPUT_FOLDER, settings.getOutputFolder());
        checkFolder(errors, DmtSettings.KEY.PRIVATE_FOLDER, settings.getPrivateFolder());

        // A value that is not a boolean is listed and counts as false, so all SSL checks below are
        // then skipped.
        boolean ssl = checkBoolean(errors, DmtSettings.KEY.SSL_OPTION_NAME, settings.getSslOption());
        if (ssl) {
            // Only the validity of this flag matters here; its value is not used.
            checkBoolean(errors, DmtSettings.KEY.SSL_REQUIRE_CLIENT_AUTHENTICATION,
                    settings.getSslRequireClientAuthentication());
            // A password is tried only against a store that is a regular file, so a missing store
            // yields one error rather than two.
            boolean keystore = checkStore(errors, DmtSettings.KEY.SSL_KEYSTORE_PATH_NAME, settings.getSslKeystorePath());
            boolean truststore = checkStore(errors, DmtSettings.KEY.SSL_TRUSTSTORE_PATH_NAME,
                    settings.getSslTruststorePath());
            // The passwords were encrypted with the key in the private folder; without that folder
            // there is nothing to decrypt them with (the folder error is already listed).
            if (Files.isDirectory(settings.getSeedDatFolder())) {
                AESCryptographicService cryptographicService = AESCryptographicService.getInstance(settings.getSeedDatFolder());
                if (keystore) {
                    // Each password is decrypted with its own Arguments.KEY phrase, so the
                    // keystore and truststore phrases must not be swapped.
                    checkStorePassword(errors, cryptographicService, Arguments.KEY.KEYSTORE,
                            DmtSettings.KEY.SSL_KEYSTORE_PASSWORD, settings.getSslKeystorePassword(),
                            settings.getSslKeystorePath());
                }
                if (truststore) {
                    checkStorePassword(errors, cryptographicService, Arguments.KEY.TRUSTSTORE,
                            DmtSettings.KEY.SSL_TRUSTSTORE_PASSWORD, settings.getSslTruststorePassword(),
                            settings.getSslTruststorePath());
                }
            }
        }

        // Printed before the exception, so a verify run shows each problem on its own line as well
        // as in the joined exception text.
        if (verify) {
            errors.forEach(System.out::println);
        }
        if (!errors.isEmpty()) {
            // The messages are joined with single spaces into one exception message.
            throw new Exception(String.format(RESOURCE_BUNDLE.getString("verify.failed"), String.join(" ", errors)));
        }
        if (verify) {
            // Reached only when no problem was found.
            System.out.printf(RESOURCE_BUNDLE.getString("verify.ok"));
        }
    }

    private static void checkDriver(List<String> errors, Vendor vendor, String jarFiles) {
        try {
            // The loader's own exception message is kept in the error, next to the vendor name and
            // the jar setting that failed.
            JdbcTools.loadDriver(vendor, VendorUtils.getDriverClass(vendor), VendorUtils.getDriverMinimumVersion(vendor),
                    jarFiles);
        } catch (Exception e) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.driver"), vendor.name(), jarFiles, e.getMessage()));
        }
    }

    /**
     * An existing folder must take a test write; a missing one is made at the start, so the
     * nearest existing folder above it must be writable.
     */
    private static void checkFolder(List<String> errors, DmtSettings.KEY key, String folder) {
        // toAbsolutePath resolves a relative setting against the working directory, so the walk up
        // can reach the root, whose parent is null.
        Path path = Paths.get(folder).toAbsolutePath();
        Path existing = path;
        // Example: for /data/out/run where only /data exists, the loop stops at /data; if nothing
        // exists up to the root, existing ends as null and the folder is unusable.
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        // An existing folder is judged by the test write; otherwise the nearest existing ancestor
        // must be a writable directory, so an ancestor that is a regular file fails.
        boolean usable = path.equals(existing) ? Validator.folderAccessValidator().test(path)
                : existing != null && Files.isDirectory(existing) && Files.isWritable(existing);
        if (!usable) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.folder"), key.getKeyName(), folder));
        }
    }

    private static boolean checkBoolean(List<String> errors, DmtSettings.KEY key, String value) {
        try {
            // A ClassCastException from getBooleanProperty marks text that is not a boolean; the
            // value then counts as false.
            return DmtSettings.getBooleanProperty(value, false);
        } catch (ClassCastException e) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.boolean"), key.getKeyName(), value));
            return false;
        }
    }

    private static boolean checkStore(List<String> errors, DmtSettings.KEY key, String file) {
        if (!ValidationUtils.isRegularFile(file)) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.store"), key.getKeyName(), file));
            return false;
        }
        return true;
    }

    private static void checkStorePassword(List<String> errors, AESCryptographicService cryptographicService,
                                           Arguments.KEY phrase, DmtSettings.KEY key, String encrypted, String file) {
        // Stays null when decryption throws, so a value that cannot be decrypted and one that does
        // not open the store share one message; with null, checkPassword is not called.
        String password = null;
        try {
            password = cryptographicService.decryptData(phrase.getString(), encrypted);
        } catch (Exception e) {
            // reported below
        }
        if (password == null || !checkPassword(file, password)) {
            errors.add(String.format(RESOURCE_BUNDLE.getString("verify.store.password"), key.getKeyName(), file));
        }
    }

    /**
     * False when the port cannot be bound now, e.g. another agent instance listens on it.
     */
    static boolean validatePort(int port) {
        // Try-with-resources closes the socket at once, so true only means the port was free at
        // that moment, and another process may bind it first; port 0 binds an ephemeral port.
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the jars hold the vendor's driver class at the minimum version or later; the
     * driver is then loaded, as at the server start.
     */
    static boolean checkDriver(String jarFiles, String driverClass, String minimumVersion, Vendor vendor) {
        // Unlike the private overload, the reason for a failure is dropped, and the caller
        // supplies the driver class and minimum version itself.
        try {
            JdbcTools.loadDriver(vendor, driverClass, minimumVersion, jarFiles);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the password opens the store file; any failure (missing file, wrong password) is
     * false.
     */
    static boolean checkPassword(String storeFile, String password) {
        try {
            // A new manager is made on each call, and any exception it throws becomes false.
            return new SelfSignedCertificateManager().checkPassword(storeFile, password);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts an existing, readable regular file; otherwise prints why on the console.
     */
    static Predicate<String> getFileValidator(Console console) {
        // The checks run in this order and stop at the first failure, so a rejected file prints
        // exactly one message; a missing file is reported as missing, not as unreadable.
        return file -> {
            if (!ValidationUtils.isSpecifiedFileExists(file)) {
                console.printf(RESOURCE_BUNDLE.getString("validator.file.notexist"), file);
                return false;
            }
            if (!ValidationUtils.checkFilePermission(file)) {
                console.printf(RESOURCE_BUNDLE.getString("validator.file.permission"), file);
                return false;
            }
            if (!ValidationUtils.isRegularFile(file)) {
                console.printf(RESOURCE_BUNDLE.getString("validator.file.notafile"), file);
                return false;
            }
            return true;
        };
    }
}
