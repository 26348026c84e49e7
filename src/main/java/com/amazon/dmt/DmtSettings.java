/*
 * Loads the extractor's settings from a key=value properties file into a map keyed by the KEY enum
 * and serves them through typed getters. getInstance finds the jar folder, reads the file, checks
 * the vendor and fills in driver paths, then lays the file's values over a port-specific default
 * set. getInstanceForVerify does the same reading and checking but skips that default layer. Every
 * getter goes through getValue, which falls back to the enum's default for a key the map lacks.
 * Integer getters fall back to that default when the text does not parse. The static
 * storeProperties methods rewrite or append lines in a properties file.
 */
package com.amazon.dmt;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.exception.DmtInvalidConfigException;
import com.amazon.dmt.extractor.VendorSettingsDefault;
import com.amazon.dmt.extractor.VendorUtils;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.FileUtils;
import com.amazon.dmt.tools.LoaderTools;
import com.amazon.dmt.tools.TypeConverter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class DmtSettings {

    /**
     * Default port: used when the file gives none, in the default storage path, and as the port of
     * the default property set.
     */
    private static final String PORT = "8192";

    private static final String DEFAULT_SETTING_FILE_SETTING_NAME = "settings.properties";
    private static final String DEFAULT_INSTANCE_FILE_NAME = "instance.properties";
    /**
     * Folder placed between the working folder and the host id in the per-instance folder path.
     */
    private static final String DEFAULT_INSTANCE_PRIVATE_SUBFOLDER = "dmt";

    /**
     * May be null or empty, in which case getPropertiesFileName falls back to settings.properties
     * in launchFolder.
     */
    private String propertiesFileName;
    /**
     * Absolute folder of the jar holding ExtractorServer. Both initialization paths set it before
     * the properties file name is resolved, because the default file name is built from it.
     */
    private Path launchFolder;
    /**
     * Effective settings after initialization. Insertion order is kept, but toString sorts the
     * entries anyway.
     */
    private Map<KEY, String> map;

    /**
     * Only the factory methods call this, so an instance is used only after one of the
     * initialization methods has filled launchFolder and map.
     */
    private DmtSettings(final String propertiesFile) {
        this.propertiesFileName = propertiesFile;
        map = new LinkedHashMap<>();
    }

    /**
     * Full load: file values win over the default property set. It throws
     * DmtInvalidConfigException when the vendor is missing, or when it is unknown and no driver
     * path is given.
     */
    static DmtSettings getInstance(final String propertiesFile) throws Exception {
        final DmtSettings result = new DmtSettings(propertiesFile);
        result.initialization();
        return result;
    }

    /**
     * Same reading and vendor checks as getInstance, but the map holds only what the file gave
     * plus the corrected driver paths. Other keys still resolve through getValue's per-key enum
     * defaults.
     */
    static DmtSettings getInstanceForVerify(final String propertiesFile) throws Exception {
        final DmtSettings result = new DmtSettings(propertiesFile);
        result.initializationForVerify();
        return result;
    }

    /**
     * Builds an id such as "myhost_8192" from the canonical local host name. If the local host
     * cannot be resolved, the bare port is returned, so the instance folder becomes e.g.
     * ".../dmt/8192".
     */
    static String getHostId(final String port) {
        final String hostId;
        try {
            hostId = InetAddress.getLocalHost().getCanonicalHostName() + "_" + port;
        } catch (final UnknownHostException e) {
            return port;
        }
        return hostId;
    }

    /**
     * Replaces the first line beginning with "key=" or appends "key=value" at the end. Every
     * exception is logged and swallowed, including a missing file, so a file that does not exist
     * is not created.
     */
    public static void storeProperties(final Path file, final String key, final String value) {
        try {
            // The trailing "=" keeps "port" from matching a line such as "portal=1". The match is
            // exact and case-sensitive, so a line written "port = 1" is not found and a second
            // line is appended.
            final String keys = String.join("", key, "=");
            final String newLine = String.join("=", key, value);

            final Charset charset = Charset.forName("UTF-8");
            final List<String> list = Files.readAllLines(file, charset);
            try {
                // getAsInt throws NoSuchElementException when no line matches; the catch turns
                // that into an append.
                final int index = IntStream.range(0, list.size()).filter(i -> list.get(i).startsWith(keys))
                        .findFirst().getAsInt();
                list.set(index, newLine);
            } catch (final NoSuchElementException ex) {
                list.add(newLine);
            }
            Files.write(file, list, charset);
        } catch (final Exception ex) {
            Log.writeInfo("Error store Properties");
        }
    }

    /**
     * Applies several keys at once with the same replace-or-append rule per entry. Unlike the
     * single-key variant, a missing file counts as empty and is created on write, while other I/O
     * errors propagate to the caller.
     */
    public static void storeProperties(final String propertiesFile, final Map<String, String> newValues)
            throws IOException {
        final Path file = Paths.get(propertiesFile);
        final Charset charset = Charset.forName("UTF-8");
        List<String> settings = null;
        try {
            settings = Files.readAllLines(file, charset);
        } catch (final NoSuchFileException e) {
            // assume all new values
            settings = new ArrayList<>(newValues.size());
        }
        // An effectively final copy is needed for the lambda below to capture the list.
        final List<String> list = settings;
        for (final Map.Entry<String, String> e : newValues.entrySet()) {
            final String keys = String.join("", e.getKey(), "=");
            final String newLine = String.join("=", e.getKey(), e.getValue());
            try {
                final int index = IntStream.range(0, list.size()).filter(i -> list.get(i).startsWith(keys))
                        .findFirst().getAsInt();
                list.set(index, newLine);
            } catch (final NoSuchElementException ex) {
                list.add(newLine);
            }
        }
        // With no open options Files.write creates the file or truncates it, so the whole list,
        // old lines included, is written back.
        Files.write(file, list, charset);

    }

    /**
     * Converts the string value to a boolean via TypeConverter.
     * 
     * @param value
     *            the value to be parsed
     * @return boolean result of the conversion.
     */
    static boolean getBooleanProperty(final String value, final boolean defaultValue) {
        return TypeConverter.getBoolean(value, defaultValue);
    }

    /**
     * Static counterpart of the instance method, usable before any settings are loaded. It yields
     * the same path when given the same working folder and port, since "dmt" matches
     * DEFAULT_INSTANCE_PRIVATE_SUBFOLDER.
     */
    static String getInstancePropertiesFile(final String outputFolder, final String port) {
        final String hostId = getHostId(port);
        return String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, outputFolder, "dmt", hostId, "instance.properties");
    }

    String getInstancePropertiesFile() {
        return String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, getInstancePrivateFolder(), "instance.properties");
    }

    /**
     * The fallback relies on launchFolder, which is why both initialization paths set it before
     * reading the file.
     */
    String getPropertiesFileName() {
        return propertiesFileName != null && !propertiesFileName.isEmpty() ? propertiesFileName
                : getDefaultFilePropertiesPath();
    }

    String getPort() {
        return getValue(KEY.PORT_SETTING_NAME);
    }

    String getVendor() {
        return getValue(KEY.VENDOR_SETTING_NAME);
    }

    String getDriverDirPath() {
        return getValue(KEY.DRIVER_DIR_PATH_SETTING_NAME);
    }

    String getRedshiftDriverDirPath() {
        return getValue(KEY.REDSHIFT_DRIVER_DIR_PATH_SETTING_NAME);
    }

    String getOutputFolder() {
        return getValue(KEY.OUTPUT_FOLDER);
    }

    String getPrivateFolder() {
        return getValue(KEY.PRIVATE_FOLDER);
    }

    /**
     * Same setting as getPrivateFolder, returned as a Path.
     */
    Path getSeedDatFolder() {
        return Paths.get(getValue(KEY.PRIVATE_FOLDER));
    }

    /**
     * Example: working.folder=/data, port 8192 on host h gives /data/dmt/h_8192, using the
     * platform separator.
     */
    String getInstancePrivateFolder() {
        final String hostId = getHostId(getPort());
        return String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, getValue(KEY.OUTPUT_FOLDER),
                DEFAULT_INSTANCE_PRIVATE_SUBFOLDER, hostId);
    }

    /**
     * Raw text of the setting; getStartFetchSize returns the parsed int.
     */
    @Deprecated
    String getStartFetchSizeRAW() {
        return getValue(KEY.START_FETCH_SIZE_SETTING_NAME);
    }

    String getOutFileSize() {
        return getValue(KEY.OUT_FILE_SIZE_SETTING_NAME);
    }

    String getSnowballOutFileSize() {
        return getValue(KEY.SNOWBALL_OUT_FILE_SIZE_SETTING_NAME);
    }

    String getSslOption() {
        return getValue(KEY.SSL_OPTION_NAME);
    }

    String getSslKeystorePassword() {
        return getValue(KEY.SSL_KEYSTORE_PASSWORD);
    }

    String getSslKeystorePath() {
        return getValue(KEY.SSL_KEYSTORE_PATH_NAME);
    }

    String getSslTruststorePassword() {
        return getValue(KEY.SSL_TRUSTSTORE_PASSWORD);
    }

    String getSslTruststorePath() {
        return getValue(KEY.SSL_TRUSTSTORE_PATH_NAME);
    }

    String getSslRequireClientAuthentication() {
        return getValue(KEY.SSL_REQUIRE_CLIENT_AUTHENTICATION);
    }

    /**
     * Only the first character is checked, and the whole value is returned. So ",x" is returned as
     * is, while "" or ";" yields ".".
     */
    String getDecimalSeparatorForCommunication() {
        final String value = getValue(KEY.DECIMAL_SEPARATOR_FOR_COMMUNICATION);
        if (!value.isEmpty()) {
            final char firstChar = value.charAt(0);
            if ((firstChar == ',') || (firstChar == '.')) {
                return value;
            }
        }
        // default value
        return ".";
    }

    String getStorageType() {
        return getValue(KEY.STORAGE_TYPE);
    }

    String getSourceTempSchemaName() {
        return getValue(KEY.SOURCE_TEMP_SCHEMA_NAME);
    }

    String getNullValueReplacement() {
        return getValue(KEY.NULL_REPLACEMENT);
    }

    /**
     * On unparsable text the warning shows the bad value and the enum default is parsed instead.
     * For example, extractor.lease.minutes.time=ten gives 10. Values were trimmed on read, so
     * surrounding spaces do not cause a failure here.
     */
    private int parseIntKeyValue(final KEY key) {
        try {
            return Integer.parseInt(getValue(key));
        } catch (final NumberFormatException e) {
            Log.writeWarning("'%s'=(%s) parsing error: %s", key.getKeyName(), getValue(key), e.getMessage());
            return Integer.parseInt(key.getDefaultValue());
        }
    }

    int getMonitorPeriod() {
        return parseIntKeyValue(KEY.MONITOR_PERIOD);
    }

    int getHealthCheckPeriod() {
        return parseIntKeyValue(KEY.HEALTH_CHECK_PERIOD);
    }

    int getCheckLocalSnowballStatePeriod() {
        return parseIntKeyValue(KEY.CHECK_LOCAL_SNOWBALL_STATE);
    }

    int getCheckAwsSnowballStatePeriod() {
        return parseIntKeyValue(KEY.CHECK_AWS_SNOWBALL_STATE);
    }

    int getMinFetchSize() {
        return parseIntKeyValue(KEY.MIN_FETCH_SIZE_SETTING_NAME);
    }

    int getMaxFetchSize() {
        return parseIntKeyValue(KEY.MAX_FETCH_SIZE_SETTING_NAME);
    }

    int getStartFetchSize() {
        return parseIntKeyValue(KEY.START_FETCH_SIZE_SETTING_NAME);
    }

    int getS3UploadingThreadPoolSize() {
        return parseIntKeyValue(KEY.S3_UPLOADING_THREAD_POOL_SIZE);
    }

    int getRedshiftCopyingThreadPoolSize() {
        return parseIntKeyValue(KEY.REDSHIFT_COPYING_THREAD_POOL_SIZE);
    }

    int getRedshiftServicingThreadPoolSize() {
        return parseIntKeyValue(KEY.REDSHIFT_SERVICING_THREAD_POOL_SIZE);
    }

    int getExtractingThreadPoolSize() {
        return parseIntKeyValue(KEY.EXTRACTING_THREAD_POOL_SIZE);
    }

    boolean isExtractorTeradataFastexport() {
        // The true argument is the fallback handed to TypeConverter for this setting.
        return TypeConverter.getBoolean(getValue(KEY.EXTRACTOR_TERADATA_FASTEXPORT), true);
    }

    String getExtractorTeradataCharset() {
        return getValue(KEY.EXTRACTOR_TERADATA_CHARSET);
    }

    int getSourceConnectionPoolSize() {
        return parseIntKeyValue(KEY.SOURCE_CONNECTION_POOL_SIZE);
    }

    int getMinEvictableIdleTimeMillis() {
        return parseIntKeyValue(KEY.SOURCE_CONNECTION_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS);
    }

    int getCopyCommandCountThreshold() {
        return parseIntKeyValue(KEY.REDSHIFT_COPY_COMMAND_COUNT_THRESHOLD);
    }

    int getStagingTableCountThreshold() {
        return parseIntKeyValue(KEY.REDSHIFT_STAGING_TABLE_COUNT_THRESHOLD);
    }

    int getRowProcessorCount() {
        return parseIntKeyValue(KEY.EXTRACTING_ROW_PROCESSOR_COUNT);
    }

    int getRowProcessorBufferSize() {
        return parseIntKeyValue(KEY.EXTRACTING_ROW_PROCESSOR_BUFFER_SIZE);
    }

    /**
     * After parsing, any value below 2, including 0 and negatives, is replaced by the default 10.
     * For example, 1 gives a warning and 10, while 2 is kept.
     */
    int getLeaseTime() {
        int leaseTime = parseIntKeyValue(KEY.LEASE_TIME);
        if (leaseTime < 2) {
            Log.writeWarning("Incorrect value of '%s'=(%s). Using default value %s", KEY.LEASE_TIME.getKeyName(),
                    getValue(KEY.LEASE_TIME), KEY.LEASE_TIME.getDefaultValue());

            leaseTime = Integer.parseInt(KEY.LEASE_TIME.getDefaultValue());
        }
        return leaseTime;
    }

    /**
     * Map value first, else the enum default. A key never set in the file, such as the monitor
     * period, therefore resolves to "60".
     */
    private String getValue(final KEY key) {
        final String result = map.get(key);
        if (result != null)
            return result;
        return key.getDefaultValue();
    }

    private void initializationForVerify() throws Exception {
        // Must run before getPropertiesFileName, which may build the default path from
        // launchFolder.
        launchFolder = LoaderTools.getPathJar(ExtractorServer.class).toAbsolutePath();

        final Map<KEY, String> userSettings = getSettingsFromFile(Paths.get(getPropertiesFileName()));

        correctUserSettings(userSettings);

        // Only file values and corrections enter the map; there is no default layer here, unlike
        // loadAllProperties.
        map.putAll(userSettings);
    }

    private void initialization() throws Exception {
        launchFolder = LoaderTools.getPathJar(ExtractorServer.class).toAbsolutePath();
        loadAllProperties();
    }

    private void loadAllProperties() throws Exception {
        // Order matters: the file is read and corrected first, because the default set is built
        // with the port the file gives. For example, port=9000 gives defaults with port 9000, and
        // a missing port gives 8192.
        final Map<KEY, String> userSettings = getSettingsFromFile(Paths.get(getPropertiesFileName()));

        correctUserSettings(userSettings);

        final Map<KEY, String> defMap = KEY.getDefaultProperties(userSettings.get(KEY.PORT_SETTING_NAME));

        // File values overwrite defaults key by key, so the file wins wherever both define a key.
        defMap.putAll(userSettings);
        map.putAll(defMap);
    }

    /**
     * Mutates the given map in place; callers read the corrected map afterwards.
     */
    private void correctUserSettings(Map<KEY, String> userSettings) throws Exception {
        Vendor vendor;

        // An empty map occurs when the file is missing or holds only blanks, comments and unknown
        // keys. It is replaced by the full default set, including vendor ORACLE and the ojdbc7.jar
        // driver path, so the vendor checks below pass.
        if (userSettings.isEmpty()) {
            System.out.println("Empty settings.properties file. Load default properties");
            userSettings.putAll(KEY.getDefaultProperties(null));
        }

        // An unknown vendor name becomes null rather than failing startup; a missing one stops it.
        try {
            vendor = Vendor.valueOfIgnoreCase(userSettings.get(KEY.VENDOR_SETTING_NAME));
        } catch (final IllegalArgumentException e) {
            vendor = null;
        } catch (final NullPointerException e) {
            throw new DmtInvalidConfigException(String.format("Check settings.properties file please, %s value is required!", KEY.VENDOR_SETTING_NAME.getKeyName()));
        }

        // The driver paths are filled in only when the file does not set them; an explicit empty
        // value is kept. An unknown vendor has no default driver path, so it stops here.
        if (!userSettings.containsKey(KEY.DRIVER_DIR_PATH_SETTING_NAME)) {
            if (vendor == null) {
                throw new DmtInvalidConfigException(String.format("Check settings.properties file please, %s value is invalid or this vendor: %s is not supported yet.", KEY.VENDOR_SETTING_NAME.getKeyName(), userSettings.get(KEY.VENDOR_SETTING_NAME)));
            }
            // set default vendor path if not defined
            final VendorSettingsDefault vendorSettingsDefault = VendorUtils.getVendorSettingsDefault(vendor);
            userSettings.put(KEY.DRIVER_DIR_PATH_SETTING_NAME, vendorSettingsDefault.getDriverFiles());
        }

        // Filled regardless of the source vendor, including a vendor resolved to null above, since
        // it always uses the Redshift defaults.
        if (!userSettings.containsKey(KEY.REDSHIFT_DRIVER_DIR_PATH_SETTING_NAME)) {
            final VendorSettingsDefault vendorSettingsDefault = VendorUtils
                    .getVendorSettingsDefault(Vendor.REDSHIFT);
            userSettings.put(KEY.REDSHIFT_DRIVER_DIR_PATH_SETTING_NAME, vendorSettingsDefault.getDriverFiles());
        }
    }

    private String getDefaultFilePropertiesPath() {
        return String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, launchFolder.toString(),
                DEFAULT_SETTING_FILE_SETTING_NAME);
    }

    /**
     * Lines are trimmed, and blank or '#' lines are skipped. Keys are matched case-insensitively,
     * and a later duplicate key replaces an earlier one. A missing file is logged and yields an
     * empty map, which correctUserSettings then fills with defaults.
     */
    private Map<KEY, String> getSettingsFromFile(final Path file) throws IOException {
        final Map<KEY, String> settingsFromFile = new HashMap<>();

        if (Files.exists(file)) {
            final Charset charset = Charset.forName("UTF-8");
            final List<String> list = Files.readAllLines(file, charset);
            for (final String line : list) {
                final String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    // The limit of 2 splits at the first "=", so values may contain "=". For
                    // example, "a=b=c" gives the value "b=c".
                    final String[] parts = trimmed.split("=", 2);
                    final KEY key = KEY.valueOfIgnoreCase(parts[0].trim());

                    if (key == null) {
                        // unknown keys are skipped silently
                        continue;
                    }

                    switch (key) {
                    case REDSHIFT_DRIVER_DIR_PATH_SETTING_NAME:
                    case DRIVER_DIR_PATH_SETTING_NAME:
                    case SSL_KEYSTORE_PATH_NAME:
                    case SSL_TRUSTSTORE_PATH_NAME:
                    case OUTPUT_FOLDER:
                    case PRIVATE_FOLDER:
                        // For path keys every double quote is removed. The split at ';' and rejoin
                        // with ';' leave the semicolons as they were, so the stored value is the
                        // trimmed text without quotes. For example, "C:\a b";x becomes C:\a b;x.
                        final String[] values = parts[1].trim().replace("\"", "").split(";", 2);
                        settingsFromFile.put(key, Arrays.stream(values).collect(Collectors.joining(";")));
                        break;
                    case VENDOR_SETTING_NAME:
                        settingsFromFile.put(key, parts[1].trim());
                        break;
                    default:
                        settingsFromFile.put(key, parts[1].trim());
                        break;
                    }
                }
            }
        } else {
            Log.writeInfo("Properties file %s not found.", file.toAbsolutePath().toFile().getCanonicalPath());
        }
        return settingsFromFile;
    }

    @Override
    public String toString() {
        // Keys whose name contains "pwd", the keystore and truststore passwords, are left out. The
        // rest are printed as name=value and sorted as strings.
        return "DmtSettings {" + "propertiesFileName='" + getPropertiesFileName() + '\'' + "\n" + ", launchFolder='"
                + launchFolder + '\'' + "\n" + ", "
                + map.entrySet().stream().filter(e -> !e.getKey().getKeyName().contains("pwd"))
                        .map(e -> e.getKey().getKeyName() + "=" + e.getValue()).sorted().collect(Collectors.joining("\n, "))
                + '}';
    }

    /**
     * Each constant pairs a property name from the file with its default text. values() order
     * decides the scan order in valueOfIgnoreCase.
     */
    enum KEY {
        // General work parameters
        PORT_SETTING_NAME("port", PORT), VENDOR_SETTING_NAME("vendor", "ORACLE"),
        DRIVER_DIR_PATH_SETTING_NAME("driver.jars", ""),
        REDSHIFT_DRIVER_DIR_PATH_SETTING_NAME("redshift.driver.jars", ""),
        OUTPUT_FOLDER("working.folder", FileUtils.getUserHome()),
        PRIVATE_FOLDER("extractor.private.folder", FileUtils.getUserHome()),
        /**
         * Built once at enum initialization with the constant PORT, so the default storage folder
         * ends in .../dmt/8192/storage even when another port is configured.
         */
        STORAGE_DIR_PATH_SETTING_NAME("extractor.storage.folder", getDefaultPath("storage")),
        // SSL parameters
        SSL_OPTION_NAME("ssl.option", "ON"), SSL_KEYSTORE_PASSWORD("ssl.keystore.pwd", ""),
        SSL_KEYSTORE_PATH_NAME("ssl.keystore.path", ""), SSL_TRUSTSTORE_PASSWORD("ssl.truststore.pwd", ""),
        SSL_TRUSTSTORE_PATH_NAME("ssl.truststore.path", ""),
        SSL_REQUIRE_CLIENT_AUTHENTICATION("ssl.require.client.authentication", "ON"),
        DECIMAL_SEPARATOR_FOR_COMMUNICATION("decimal.separator.for.communication", "."),
        // Parameters for communication
        OUT_FILE_SIZE_SETTING_NAME("extractor.out.file.size", "10485760"),
        SNOWBALL_OUT_FILE_SIZE_SETTING_NAME("extractor.snowball.out.file.size", "10000000"),
        STORAGE_TYPE("extractor.storage.type", "JSON"),
        // Control of DMT
        LEASE_TIME("extractor.lease.minutes.time", "10"),
        MONITOR_PERIOD("extractor.monitor.seconds.period", "60"),
        HEALTH_CHECK_PERIOD("extractor.health.check.seconds.period", "5"),
        CHECK_LOCAL_SNOWBALL_STATE("snowball.check.state.local.seconds.period", "10"),
        CHECK_AWS_SNOWBALL_STATE("snowball.check.state.aws.minutes.period", "5"),
        START_FETCH_SIZE_SETTING_NAME("extractor.start.fetch.size", "20000"),
        MIN_FETCH_SIZE_SETTING_NAME("extractor.min.fetch.size", "20000"),
        MAX_FETCH_SIZE_SETTING_NAME("extractor.max.fetch.size", "20000"),
        S3_UPLOADING_THREAD_POOL_SIZE("extractor.s3.uploading.thread.pool.size", "10"),
        REDSHIFT_COPYING_THREAD_POOL_SIZE("extractor.redshift.copying.thread.pool.size", "1"),
        REDSHIFT_SERVICING_THREAD_POOL_SIZE("extractor.redshift.servicing.thread.pool.size", "5"),
        EXTRACTING_THREAD_POOL_SIZE("extractor.extracting.thread.pool.size", "10"),
        EXTRACTING_ROW_PROCESSOR_COUNT("extractor.extracting.row.processor.count", "3"),
        EXTRACTING_ROW_PROCESSOR_BUFFER_SIZE("extractor.extracting.row.processor.buffer.size", "10000"),
        SOURCE_CONNECTION_POOL_SIZE("extractor.source.connection.pool.size", "20"),
        SOURCE_CONNECTION_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS(
                "extractor.source.connection.pool.min.evictable.idle.time.millis", "30000"),
        EXTRACTOR_TERADATA_FASTEXPORT("extractor.teradata.fastexport", "true"),
        EXTRACTOR_TERADATA_CHARSET("extractor.teradata.charset", "UTF8"),
        REDSHIFT_COPY_COMMAND_COUNT_THRESHOLD("extractor.redshift.copy.command.count.threshold", "5"),
        REDSHIFT_STAGING_TABLE_COUNT_THRESHOLD("extractor.redshift.staging.table.count.threshold", "100"),

        SOURCE_TEMP_SCHEMA_NAME("netezza.source.temp.schema.name", ""),
        NULL_REPLACEMENT("null.replacement.value", "");

        private final String keyName;
        private final String defaultValue;

        KEY(final String keyName, final String defaultValue) {
            this.keyName = keyName;
            this.defaultValue = defaultValue;
        }

        /**
         * Case-insensitive lookup by property name. Null, empty or unknown names return null, and
         * getSettingsFromFile then skips the line.
         */
        static KEY valueOfIgnoreCase(final String keyName) {
            if (keyName != null && !keyName.isEmpty()) {
                for (final KEY key : KEY.values()) {
                    if (key.getKeyName().equalsIgnoreCase(keyName)) {
                        return key;
                    }
                }
            }
            return null;
        }

        private static String getDefaultPath(final String folder) {
            return String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, FileUtils.getUserHome(), "dmt", PORT, folder);
        }

        /**
         * Builds a fresh ordered map with only port, vendor, driver path, start fetch size, the
         * two file sizes and the SSL settings. All other keys stay absent and are later resolved
         * by getValue's per-key fallback.
         */
        static Map<KEY, String> getDefaultProperties(final String portParam) {
            final Map<KEY, String> defaultMap = new LinkedHashMap<>();
            String port = portParam;
            // A null port arrives when the file has no port or the map was empty, and 8192 is used
            // then.
            if (port == null || port.isEmpty()) {
                port = PORT;
            }
            defaultMap.put(PORT_SETTING_NAME, port);
            defaultMap.put(VENDOR_SETTING_NAME, VENDOR_SETTING_NAME.defaultValue);
            // Unlike the enum's empty default, this default points to ojdbc7.jar in the jar's own
            // folder.
            defaultMap.put(DRIVER_DIR_PATH_SETTING_NAME, String.join(FileUtils.FILE_SYSTEMS_SEPARATOR,
                    LoaderTools.getPathJar(ExtractorServer.class).toAbsolutePath().toString(), "ojdbc7.jar"));
            defaultMap.put(START_FETCH_SIZE_SETTING_NAME, START_FETCH_SIZE_SETTING_NAME.defaultValue);
            defaultMap.put(OUT_FILE_SIZE_SETTING_NAME, OUT_FILE_SIZE_SETTING_NAME.defaultValue);
            defaultMap.put(SNOWBALL_OUT_FILE_SIZE_SETTING_NAME, SNOWBALL_OUT_FILE_SIZE_SETTING_NAME.defaultValue);
            defaultMap.put(SSL_OPTION_NAME, SSL_OPTION_NAME.defaultValue);
            defaultMap.put(SSL_REQUIRE_CLIENT_AUTHENTICATION, SSL_REQUIRE_CLIENT_AUTHENTICATION.defaultValue);
            defaultMap.put(SSL_KEYSTORE_PATH_NAME, SSL_KEYSTORE_PATH_NAME.defaultValue);
            defaultMap.put(SSL_KEYSTORE_PASSWORD, SSL_KEYSTORE_PASSWORD.defaultValue);
            defaultMap.put(SSL_TRUSTSTORE_PATH_NAME, SSL_TRUSTSTORE_PATH_NAME.defaultValue);
            defaultMap.put(SSL_TRUSTSTORE_PASSWORD, SSL_TRUSTSTORE_PASSWORD.defaultValue);
            return defaultMap;
        }

        String getKeyName() {
            return keyName;
        }

        String getDefaultValue() {
            return defaultValue;
        }

    }
}
