/*
 * Builds a JDBC connection URL for one source vendor and then answers driver, query and
 * column-handling lookups from that vendor's VendorSettings. createInstance is the only way to get
 * an instance: it picks a URL template from the vendor and connection options, may set a JVM-wide
 * Oracle TNS property as a side effect, loads the settings through VendorUtils, logs the
 * properties and calls the private constructor. Every field is final, so the getters only read the
 * settings maps, and most of them return null when a key is absent.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.logs.Log;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

final class VendorExtractorImpl implements VendorExtractor {

    /**
     * Fully formatted URL chosen in createInstance; it is never null once an instance exists,
     * because createInstance rejects a null URL.
     */
    private final String connectionUrl;
    private final VendorSettings vendorSettings;
    private final VendorProperties vendorProperties;
    /**
     * Computed once in the constructor from the column rules, so later changes to the settings
     * maps are not reflected here.
     */
    private final boolean extractingLOB;

    private VendorExtractorImpl(
            VendorSettings vendorSettings,
            VendorProperties vendorProperties,
            String connectionUrl
    ) {
        this.connectionUrl = connectionUrl;
        this.vendorSettings = vendorSettings;
        this.vendorProperties = vendorProperties;

        this.extractingLOB = vendorSettings.getColumnRules()
                .entrySet()
                .stream()
                .map(mapEntry -> mapEntry.getValue())
                .filter(item -> !item.isDel() && !item.isOff() && !item.isLob())
                .findFirst()
                .isPresent();
    }

    /**
     * host, port and db fill the URL template. For Oracle the database part comes from
     * additionalProperties under VendorProperties.INSTANCE instead of db, and isSsl switches to a
     * TCPS descriptor. Throws IllegalArgumentException for null properties, an unsupported vendor,
     * a missing TNS setup or an input combination that yields no URL.
     */
    public static VendorExtractor createInstance(
            final VendorProperties vendorProperties,
            final String host,
            final String port,
            final String db,
            final Map<String, String> additionalProperties,
            final boolean isSsl
    ) {
        if (vendorProperties == null)
            throw new IllegalArgumentException("Properties vendor are not defined");

        String connectionUrl = null;

        switch (vendorProperties.getVendor()) {

            case GREENPLUM:
                connectionUrl = String.format("jdbc:postgresql://%s:%s/%s?connectTimeout=120&socketTimeout=120",
                        host, port, db);
                break;

            case NETEZZA:
                connectionUrl = String.format("jdbc:netezza://%s:%s/%s;ignoreUpdateCount=true",
                        host, port, db);
                break;

            case ORACLE:

                // Only ORACLE reads the connection type, which VendorPropertiesImpl sets only for
                // that vendor.
                VendorProperties.ConnectionType oracleConnectionType = vendorProperties.getConnectionType();
                final String database = additionalProperties.get(VendorProperties.INSTANCE);

                // Without SSL, SID and service name differ only in the separators: host h, port
                // 1521 and instance X give jdbc:oracle:thin:@h:1521:X for a SID and
                // jdbc:oracle:thin:@//h:1521/X for a service name.
                if (!isSsl) {
                    switch (oracleConnectionType) {
                        case BASIC_SID:
                            connectionUrl = String.format("jdbc:oracle:thin:@%s:%s:%s",
                                    host,
                                    port,
                                    database);
                            break;

                        case BASIC_SERVICE_NAME:
                            connectionUrl = String.format("jdbc:oracle:thin:@//%s:%s/%s",
                                    host,
                                    port,
                                    database);
                            break;

                        // For both TNS types the host argument carries the whole connect
                        // identifier or alias; port and instance are ignored.
                        case TNS_CONNECT_IDENTIFIER:
                            connectionUrl = String.format("jdbc:oracle:thin:@%s", host);
                            break;

                        case TNS_ALIAS:
                            connectionUrl = String.format("jdbc:oracle:thin:@%s", host);
                            // The alias is resolved through tnsnames.ora, so the TNS directory
                            // property is set here, before any connection is opened with this URL.
                            setOracleNetTnsAdmin();
                            break;
                    }
                } else {
                    // With SSL, SID and service name use a full descriptor with PROTOCOL=TCPS,
                    // while the TNS types build the same URL as without SSL.
                    switch (oracleConnectionType) {
                        case BASIC_SID:
                            connectionUrl = String.format("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=%s)(PORT=%s))(CONNECT_DATA=(SID=%s)))",
                                    host,
                                    port,
                                    database);
                            break;

                        case BASIC_SERVICE_NAME:
                            connectionUrl = String.format("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=%s)(PORT=%s))(CONNECT_DATA=(SERVICE_NAME=%s)))",
                                    host,
                                    port,
                                    database);
                            break;

                        case TNS_CONNECT_IDENTIFIER:
                            connectionUrl = String.format("jdbc:oracle:thin:@%s", host);
                            break;

                        case TNS_ALIAS:
                            connectionUrl = String.format("jdbc:oracle:thin:@%s", host);
                            setOracleNetTnsAdmin();
                            break;
                    }
                }
                break;

            case SQLSERVER:
                if (db == null && port == null)
                    connectionUrl = String.format("jdbc:sqlserver://%s", host);

                else if (db != null && !db.isEmpty() && port != null && !port.isEmpty())
                    connectionUrl = String.format("jdbc:sqlserver://%s\\%s:%s", host, db, port);

                else if (db != null && !db.isEmpty())
                    connectionUrl = String.format("jdbc:sqlserver://%s\\%s", host, db);

                else if (port != null && !port.isEmpty())
                    connectionUrl = String.format("jdbc:sqlserver://%s:%s", host, port);
                break;

            case TERADATA:
                // The charset and the optional FASTEXPORT flag are joined into the format mask
                // itself, leaving only host and port as placeholders; charset UTF8 with fastexport
                // on ends the URL with charset=UTF8,TYPE=FASTEXPORT.
                String queryMask = String.join("",
                        "jdbc:teradata://%s/tmode=ANSI,dbs_port=%s,charset=",
                        vendorProperties.getTeradataCharset(),
                        (vendorProperties.isTeradataFastexport() ? ",TYPE=FASTEXPORT"
                                : ""));

                connectionUrl = String.format(queryMask, host, port);
                break;

            case VERTICA:
                connectionUrl = String.format("jdbc:vertica://%s:%s/%s", host, port, db);
                break;

            default:
                throw new IllegalArgumentException("The specified driver is not supported");
        }

        // Catches the SQLSERVER input combinations above that build no URL.
        if (connectionUrl == null)
            throw new IllegalArgumentException("Parameter \"connectionUrl\" is not defined");

        // Settings are loaded only after the URL is known, so an invalid connection setup fails
        // before any settings are read.
        final VendorSettings vendorSettings = VendorUtils.createVendorSettings(vendorProperties.getVendor());
        Log.writeInfo("%s", vendorProperties);

        return new VendorExtractorImpl(vendorSettings, vendorProperties, connectionUrl);
    }

    /**
     * Points the Oracle driver at ORACLE_HOME/network/admin by setting the oracle.net.tns_admin
     * system property, but only if that directory holds a file named tnsnames.ora in any letter
     * case. A missing ORACLE_HOME, an unreadable directory or an absent file each end in
     * IllegalArgumentException. The property is JVM-wide, so it affects every later Oracle
     * connection in the process.
     */
    private static void setOracleNetTnsAdmin() {
        String oRacleHome = System.getenv("ORACLE_HOME");
        if (oRacleHome == null || oRacleHome.isEmpty())
            throw new IllegalArgumentException("File tnsnames.ora is not found.");

        Path adminPath = Paths.get(
                String.join(
                        FileSystems.getDefault().getSeparator(),
                        oRacleHome,
                        "network",
                        "admin"));

        // try-with-resources closes the directory stream even when the loop returns early on a
        // match.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(adminPath)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                if ("tnsnames.ora".equalsIgnoreCase(name)) {
                    System.setProperty(
                            "oracle.net.tns_admin",
                            adminPath.toAbsolutePath().toString());
                    return;
                }
            }
        } catch (DirectoryIteratorException | IOException ex) {
            // I/O failures, including a missing admin directory, are wrapped in
            // IllegalArgumentException like the other failures in this method.
            throw new IllegalArgumentException(ex);
        }

        throw new IllegalArgumentException("File tnsnames.ora is not found.");
    }

    @Override
    public Vendor getVendor() {
        return this.vendorProperties.getVendor();
    }

    @Override
    public VendorProperties getVendorProperties() {
        return this.vendorProperties;
    }

    @Override
    public String getConnectionUrl() {
        return this.connectionUrl;
    }

    @Override
    public String getDriverClass() {
        // Driver and version lookups read the properties map filled from the settings XML; a
        // missing name yields null.
        return (String) this.vendorSettings.getProperties().get("driver-class");
    }

    @Override
    public String getDriverMinimumVersion() {
        return (String) this.vendorSettings.getProperties().get("driver-minimum-version");
    }

    @Override
    public String getProductVersionBase() {
        return (String) this.vendorSettings.getProperties().get("minimum-supported-version");
    }

    @Override
    public Boolean getConnectionAutoCommit() {
        // Tri-state result: null when the setting is absent, otherwise true only for the text true
        // in any letter case and false for any other value.
        String connectionAutoCommit = (String) this.vendorSettings.getProperties().get("connection-auto-commit");
        if (connectionAutoCommit != null)
            return Boolean.valueOf(connectionAutoCommit);

        return null;
    }

    @Override
    public String getValidationQuery() {
        // Query getters read the queries map by a fixed key and return null when the settings
        // define no such query.
        return (String) this.vendorSettings.getQueries().get("validation-query");
    }

    @Override
    public String getLoadTableColumnsQuery() {
        return (String) this.vendorSettings.getQueries().get("load-table-columns");
    }

    @Override
    public String getLoadTableUniqueColumnsQuery() {
        return (String) this.vendorSettings.getQueries().get("load-table-unique-columns");
    }

    @Override
    public String getLoadColumnsByTableCollectionQuery() {
        return (String) this.vendorSettings.getQueries().get("load-columns-by-table-collection");
    }

    @Override
    public String getSortKeyAggregate(String sortKey) {
        // Returns null unless both the template and a non-empty sortKey exist; otherwise sortKey
        // fills the template's placeholder through String.format.
        String sortKeyAggregate = (String) this.vendorSettings.getProperties().get("sort-key-aggregate");

        return sortKeyAggregate != null && sortKey != null && !sortKey.isEmpty()
                ? String.format(
                        sortKeyAggregate,
                        sortKey)
                : null;
    }

    @Override
    public String getNameKeyAggregate() {
        return (String) this.vendorSettings.getProperties().get("name-key-aggregate");
    }

    @Override
    public String getQueryDataAggregate() {
        return (String) this.vendorSettings.getQueries().get("query-aggregate-data");
    }

    @Override
    public String getQueryContextCommand() {
        return (String) this.vendorSettings.getQueries().get("set-query-context-command");
    }

    @Override
    public String getQueryTimeZoneCommand() {
        return (String) this.vendorSettings.getQueries().get("set-query-timezone-command");
    }

    @Override
    public String getQueryNlsDateLanguageCommand() {
        return (String) this.vendorSettings.getQueries().get("set-query-nlsdatelanguage-command");
    }

    @Override
    public String getRowCountQuery() {
        return (String) this.vendorSettings.getQueries().get("row-count-query");
    }

    @Override
    public boolean isDeleteFromExtracting(int extractMode) {
        // The extract mode must have a column rule, because for a missing one get returns null and
        // this call throws NullPointerException.
        return this.vendorSettings.getColumnRules().get(extractMode).isDel();
    }

    @Override
    public boolean isExtractingLOB() {
        return this.extractingLOB;
    }

    @Override
    public ColumnRule getColumnRule(int extractMode, String dataType) {
        // The data type is lower-cased to match the keys VendorSettingsColumnMapAdapter stores; an
        // unknown type or mode passes null into ColumnRule, and a null dataType throws before
        // that.
        ColumnRule result = new ColumnRule(
                this.vendorSettings.getColumnRules().get(extractMode),
                this.vendorSettings.getColumnMapping().get(dataType.toLowerCase()),
                dataType);
        return result;
    }
}
