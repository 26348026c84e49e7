/*
 * Builds one pooled DataSource for a source database together with a VendorExtractor, then hands
 * both to every extracting task it creates. createInstance parses the endpoint's additional
 * attributes, builds the vendor properties and extractor, and calls the private constructor. The
 * constructor opens the pool and checks that a connection can be made, throwing when it cannot.
 * Tasks are scheduled on the inherited executor, and close shuts the pool.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.BaseDmtExecutor;
import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.ssl.KeyStore;
import com.amazon.dmt.extractor.ssl.TrustStore;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.TypeConverter;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.jdbc.pool.DataSource;

public final class Extractor extends BaseDmtExecutor {

    private final VendorExtractor vendorExtractor;
    private final DataSource dataSource;

    private Extractor(VendorExtractor vendorExtractor,
                      DbEndpoint source,
                      PoolsProperties poolsProperties,
                      TrustStore trustStore,
                      KeyStore keyStore) {
        // The executor's thread count comes from the pool settings.
        super("Extractor", poolsProperties.getExtractingThreadPoolSize());
        if (vendorExtractor == null) {
            throw new IllegalArgumentException("Option extractorVendor is not defined");
        }
        this.vendorExtractor = vendorExtractor;

        // Creating of source ConnectionPool
        try {
            dataSource = ExtractorDataSource.getDataSource(vendorExtractor, source, poolsProperties,
                    trustStore, keyStore);
            // Any failure to create the pool or connect is logged and rethrown unchecked, so
            // construction fails.
            ExtractorDataSource.checkEstablishConnection(dataSource);
        } catch (Exception ex) {
            Log.writeError(ex);
            throw new RuntimeException(ex);
        }
        Log.writeInfo(String.format("ConnectionPool was initialized: %s", dataSource.toString()));
    }

    public static Extractor createInstance(Vendor vendor,
                                           DbEndpoint source,
                                           PoolsProperties poolsProperties,
                                           TrustStore trustStore,
                                           KeyStore keyStore,
                                           boolean teradataFastexport,
                                           String teradataCharset) {
        // Additional properties are parsed once and passed to both the vendor properties and the
        // vendor extractor.
        Map<String, String> additionalProperties = VendorUtils.parseAdditionalProperties(vendor,
                source.getAdditionalAttributes());
        VendorProperties vendorProperties = VendorPropertiesImpl.createInstance(vendor,
                additionalProperties,
                teradataFastexport,
                teradataCharset);
        VendorExtractor vendorExtractor = VendorExtractorImpl.createInstance(vendorProperties,
                source.getHostname(),
                source.getPort().toString(),
                source.getDatabase(),
                additionalProperties,
                TypeConverter.getBoolean(source.getSslMode(), false) && Objects.nonNull(trustStore));
        Extractor extractor = new Extractor(vendorExtractor, source, poolsProperties, trustStore, keyStore);
        return extractor;
    }

    /**
     * Each factory method gives its task the shared pool and vendor extractor.
     */
    public ExtractingTaskV2 createExtractingTask(ExtractingRequest extractingRequest) {
        final ExtractingTaskV2 result = new ExtractingTaskV2(dataSource, vendorExtractor, extractingRequest);
        return result;
    }

    public ExtractingTaskProducer createExtractingTaskProducer(ExtractingRequest extractingRequest) {
        final ExtractingTaskProducer result = new ExtractingTaskProducer(dataSource, vendorExtractor, extractingRequest);
        return result;
    }

    public ExtractingTaskUnsorted createExtractingTaskUnsorted(ExtractingRequest extractingRequest) {
        final ExtractingTaskUnsorted result = new ExtractingTaskUnsorted(dataSource, vendorExtractor, extractingRequest);
        return result;
    }

    public LOBExtractingTask createLOBExtractingTask(ExtractingRequest extractingRequest) {
        final LOBExtractingTask result = new LOBExtractingTask(dataSource, vendorExtractor, extractingRequest);
        return result;
    }

    public <T extends ScheduledTask> void addExtractingTask(T task, long timeout) {
        // Delay is in milliseconds; the future is stored on the task itself.
        task.setSelfFuture(schedule(task, timeout, TimeUnit.MILLISECONDS));
    }

    public <T extends ScheduledTask> void addExtractingTask(T task) {
        // Schedules with no delay.
        addExtractingTask(task, 0L);
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public void close() {
        // Passing true makes the Tomcat pool also close connections that are still checked out.
        dataSource.close(true);
    }
}
