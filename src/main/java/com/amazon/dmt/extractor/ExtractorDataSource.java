/*
 * Builds Tomcat JDBC connection pools: one for a source database, from the vendor extractor's
 * driver, URL and validation query plus the pool sizes, and one for Redshift, whose validation
 * query carries the queries comment. Both start from getPoolProperties for the shared settings.
 * When the endpoint's SSL mode reads as true and a trust store is given, addSslProperties adds the
 * vendor's SSL driver properties. The pools open no connection when built, so
 * checkEstablishConnection borrows one to prove a pool can connect.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.ssl.KeyStore;
import com.amazon.dmt.extractor.ssl.TrustStore;
import com.amazon.dmt.tools.TypeConverter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Connection pools for the source database and for Redshift. The driver class is loaded through
 * the context class loader of the thread that opens the first connection.
 */
public final class ExtractorDataSource {

    private ExtractorDataSource() {
    }

    /**
     * Source pool whose connections are never retired by age, since maxAge 0 is passed on.
     */
    static DataSource getDataSource(VendorExtractor vendorExtractor, DbEndpoint endpoint, PoolsProperties poolsProperties,
                                    TrustStore trustStore, KeyStore keyStore) {
        return getDataSource(vendorExtractor, endpoint, 0, poolsProperties, trustStore, keyStore);
    }

    /**
     * @param maxAge milliseconds after which a returned connection is closed instead of kept; 0 keeps it.
     */
    static DataSource getDataSource(VendorExtractor vendorExtractor, DbEndpoint endpoint, int maxAge,
                                    PoolsProperties poolsProperties, TrustStore trustStore, KeyStore keyStore) {
        PoolProperties poolProperties = getPoolProperties(vendorExtractor.getDriverClass(), vendorExtractor.getConnectionUrl(),
                endpoint, vendorExtractor.getValidationQuery());
        // Max idle equals max active, so no returned connection is closed just for passing the
        // idle limit; idle connections leave only through eviction or maxAge.
        poolProperties.setMaxActive(poolsProperties.getSourceConnectionPoolSize());
        poolProperties.setMaxIdle(poolsProperties.getSourceConnectionPoolSize());
        poolProperties.setMinEvictableIdleTimeMillis(poolsProperties.getMinEvictableIdleTimeMillis());
        poolProperties.setMaxAge(maxAge);
        // SSL needs both an sslMode that TypeConverter reads as true, with false passed as its
        // default, and a trust store; if either is missing the driver gets no SSL properties.
        if (TypeConverter.getBoolean(endpoint.getSslMode(), false) && Objects.nonNull(trustStore)) {
            addSslProperties(vendorExtractor.getVendor(), endpoint, trustStore, keyStore, poolProperties.getDbProperties());
        }
        return new DataSource(poolProperties);
    }

    /**
     * A pool for the Redshift cluster; every session carries the application name.
     */
    public static DataSource getRedshiftDataSource(String applicationName, String queriesComment, String url,
                                            DbEndpoint endpoint, TrustStore trustStore) {
        PoolProperties poolProperties = getPoolProperties(VendorUtils.getDriverClass(Vendor.REDSHIFT), url, endpoint,
                String.join("", "SELECT ", queriesComment, " 1"));
        poolProperties.getDbProperties().setProperty("ApplicationName", applicationName);
        if (TypeConverter.getBoolean(endpoint.getSslMode(), false) && Objects.nonNull(trustStore)) {
            // No key store is passed, so Redshift sessions never send a client key.
            addSslProperties(Vendor.REDSHIFT, endpoint, trustStore, null, poolProperties.getDbProperties());
        }
        return new DataSource(poolProperties);
    }

    /**
     * Borrows a connection and gives it back, so a wrong address or login shows at once.
     */
    static void checkEstablishConnection(DataSource dataSource) throws SQLException {
        // A bad address or login, or a failing validation query, reaches the caller as
        // SQLException; close hands the connection back to the pool.
        Connection connection = dataSource.getConnection();
        connection.close();
    }

    private static PoolProperties getPoolProperties(String driverClass, String url, DbEndpoint endpoint, String validationQuery) {
        PoolProperties poolProperties = new PoolProperties();
        poolProperties.setDriverClassName(driverClass);
        poolProperties.setUrl(url);
        poolProperties.setUsername(endpoint.getCredentials().getUsername());
        poolProperties.setPassword(endpoint.getCredentials().getPassword());
        // No connection is opened when the pool is built and none is kept open for idling, so the
        // first getConnection makes the first link.
        poolProperties.setInitialSize(0);
        poolProperties.setMinIdle(0);
        poolProperties.setValidationQuery(validationQuery);
        // Borrowed connections are tested only when there is a query to test them with; a null or
        // empty query turns testing off.
        poolProperties.setTestOnBorrow(validationQuery != null && !validationQuery.isEmpty());
        // Each pool gets a fresh Properties object, so SSL properties and ApplicationName added
        // later stay with that pool.
        poolProperties.setDbProperties(new Properties());
        return poolProperties;
    }

    /**
     * The driver's own names for an encrypted session checked against the trust store, and for the
     * client key when the driver takes one.
     */
    private static void addSslProperties(Vendor vendor, DbEndpoint endpoint, TrustStore trustStore, KeyStore keyStore,
                                         Properties properties) {
        // The trust store file is made absolute and read for every vendor, so its store file must
        // be set whenever SSL is on.
        String trustStoreFile = trustStore.getStoreFile().toAbsolutePath().toString();
        // A client key is sent only when the endpoint asks for client authentication and a key
        // store with a file exists; only the Oracle branch uses it.
        boolean clientKey = endpoint.isClientAuthentication() && Objects.nonNull(keyStore) && Objects.nonNull(keyStore.getStoreFile());
        switch (vendor) {
            case ORACLE:
                properties.setProperty("javax.net.ssl.trustStore", trustStoreFile);
                properties.setProperty("javax.net.ssl.trustStoreType", trustStore.getStoreType());
                properties.setProperty("javax.net.ssl.trustStorePassword", trustStore.getPassword());
                if (clientKey) {
                    properties.setProperty("javax.net.ssl.keyStore", keyStore.getStoreFile().toAbsolutePath().toString());
                    properties.setProperty("javax.net.ssl.keyStoreType", keyStore.getStoreType());
                    properties.setProperty("javax.net.ssl.keyStorePassword", keyStore.getPassword());
                }
                properties.setProperty("oracle.net.ssl_server_dn_match", Boolean.toString(endpoint.isValidateServerCertificate()));
                break;
            case SQLSERVER:
                properties.setProperty("encrypt", "true");
                // trustServerCertificate is the inverse of validation: an endpoint that validates
                // gets false, so the driver checks the certificate against the trust store.
                properties.setProperty("trustServerCertificate", Boolean.toString(!endpoint.isValidateServerCertificate()));
                properties.setProperty("trustStore", trustStoreFile);
                properties.setProperty("trustStoreType", trustStore.getStoreType());
                properties.setProperty("trustStorePassword", trustStore.getPassword());
                break;
            case GREENPLUM:
            case REDSHIFT:
                properties.setProperty("ssl", "true");
                // An endpoint that validates gets verify-full, which also checks the host name;
                // others get require, which encrypts without checking the certificate.
                properties.setProperty("sslmode", endpoint.isValidateServerCertificate() ? "verify-full" : "require");
                break;
            case VERTICA:
                properties.setProperty("ssl", "true");
                break;
            case TERADATA:
                properties.setProperty("ENCRYPTDATA", "ON");
                break;
            case NETEZZA:
                properties.setProperty("securityLevel", "onlySecured");
                break;
            // Any other vendor gets no SSL properties, so its SSL mode has no effect.
            default:
                break;
        }
    }
}
