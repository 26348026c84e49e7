/*
 * Takes a snapshot of agent settings from a DmtSettings object when constructed, copying most
 * values into final fields and parsing the two file-size strings into longs. The agent name is
 * handled differently: it isn't cached but read from and written to the properties file named by
 * the settings, under the key "agent.name", on every call. Building an instance also initializes
 * the static fetch-size balancer, so each new instance re-initializes it with the current
 * settings.
 */
package com.amazon.dmt;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.FetchSizeBalancer;
import com.amazon.dmt.extractor.PoolsProperties;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.LoaderTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Every field is final, so once built the only mutable state behind this class is the content of
 * the instance properties file.
 */
final class DmtInstanceProperties {
    
    //agent name
    private final String instancePropertiesFileName; //file where the agent name is stored
    
    //dmt settings for agent
    private final Vendor vendor;
    private final String outputFolder;
    private final Path seedDatFolder;
    private final String networkInstanceId; //aka name of instance
    private final String storageType;
    /**
     * Parsed from a string setting in the constructor, so a non-numeric value fails construction
     * instead of surfacing later.
     */
    private final long outFileSize;
    private final long snowballOutFileSize;
    private final int monitorPeriod;
    private final int healthCheckPeriod;
    private final int checkLocalSnowballStatePeriod;
    private final int checkAwsSnowballStatePeriod;
    private final int leaseTime;
    private final String decimalSeparatorForCommunication;
    @Deprecated
    private final String sourceTempSchemaName;
    @Deprecated
    private final String nullValueReplacement;
    private final PoolsProperties poolsProperties; //configurable thread and connection pools

    //extractor
    private final int rowProcessorCount;
    private final int rowProcessorBufferSize;
    private final boolean teradataFastexport;
    private final String teradataCharset;
    
    //loaders
    private final int s3UploadingThreadPoolSize;
    private final int redshiftCopyingThreadPoolSize;
    private final int redshiftServicingThreadPoolSize;
    private final int copyCommandCountThreshold;
    private final int stagingTableCountThreshold;
                
    /**
     * The two size parses run before the fetch-size balancer and pool properties are set up, so a
     * bad size string aborts construction and leaves the balancer untouched.
     */
    DmtInstanceProperties(DmtSettings dmtSettings) {
        this.instancePropertiesFileName = getInstancePropertiesFileName(dmtSettings);
        
        this.vendor = Vendor.valueOfIgnoreCase(dmtSettings.getVendor());
        this.outputFolder = dmtSettings.getOutputFolder();
        this.seedDatFolder = dmtSettings.getSeedDatFolder();
        this.networkInstanceId = DmtSettings.getHostId(dmtSettings.getPort());
        this.storageType = dmtSettings.getStorageType();
        
        try {
            this.outFileSize = Long.parseLong(dmtSettings.getOutFileSize());
        } catch (NumberFormatException e) {
            // Rethrows with a message naming the setting and its raw value, e.g. "abc" becomes
            // "Out file size (abc) parsing error: For input string: "abc"".
            throw new NumberFormatException(String.format("Out file size (%s) parsing error: %s", dmtSettings.getOutFileSize(), e.getMessage()));
        }
        
        try {
            this.snowballOutFileSize = Long.parseLong(dmtSettings.getSnowballOutFileSize());
        } catch (NumberFormatException e) {
            throw new NumberFormatException(String.format("Snowball out file size (%s) parsing error: %s", dmtSettings.getSnowballOutFileSize(), e.getMessage()));
        }
        
        this.monitorPeriod = dmtSettings.getMonitorPeriod();
        this.healthCheckPeriod = dmtSettings.getHealthCheckPeriod();
        this.checkLocalSnowballStatePeriod = dmtSettings.getCheckLocalSnowballStatePeriod();
        this.checkAwsSnowballStatePeriod = dmtSettings.getCheckAwsSnowballStatePeriod();
        this.leaseTime = dmtSettings.getLeaseTime();
        // Static call with min, max and start fetch sizes in that order; its effect reaches beyond
        // this instance.
        FetchSizeBalancer.initialize(dmtSettings.getMinFetchSize(), dmtSettings.getMaxFetchSize(), dmtSettings.getStartFetchSize());
        // Groups the extracting thread pool size, the source connection pool size and the minimum
        // evictable idle time into one object handed out by getPoolsProperties.
        this.poolsProperties = new PoolsProperties(dmtSettings.getExtractingThreadPoolSize(), dmtSettings.getSourceConnectionPoolSize(), dmtSettings.getMinEvictableIdleTimeMillis());
        this.sourceTempSchemaName = dmtSettings.getSourceTempSchemaName();
        this.nullValueReplacement = dmtSettings.getNullValueReplacement();
        
        this.s3UploadingThreadPoolSize = dmtSettings.getS3UploadingThreadPoolSize();
        this.redshiftCopyingThreadPoolSize = dmtSettings.getRedshiftCopyingThreadPoolSize();
        this.redshiftServicingThreadPoolSize = dmtSettings.getRedshiftServicingThreadPoolSize();
        this.copyCommandCountThreshold = dmtSettings.getCopyCommandCountThreshold();
        this.stagingTableCountThreshold = dmtSettings.getStagingTableCountThreshold();
        
        this.decimalSeparatorForCommunication = dmtSettings.getDecimalSeparatorForCommunication();

        this.rowProcessorCount = dmtSettings.getRowProcessorCount();
        this.rowProcessorBufferSize = dmtSettings.getRowProcessorBufferSize();
        this.teradataFastexport = dmtSettings.isExtractorTeradataFastexport();
        this.teradataCharset = dmtSettings.getExtractorTeradataCharset();
    }

    /**
     * Only the path is fixed here; the file it names is read again by every getAgentName call.
     */
    private static String getInstancePropertiesFileName(DmtSettings dmtSettings) {
        return dmtSettings.getInstancePropertiesFile();
    }
        
    /**
     * Reading the file on each call means a name saved by storeAgentName is seen by the next call
     * without rebuilding this object; what comes back for a missing file or key depends on
     * LoaderTools.
     */
    String getAgentName() {
        return LoaderTools.getPropertyFromFile(instancePropertiesFileName, "agent.name");
    }

    /**
     * Writes an empty value instead of removing the key, so "agent.name" stays in the file with
     * nothing after it.
     */
    void clearAgentName() {
        storeAgentName("");
    }

    void storeAgentName(String propertyValue) {
        storePropertyToFile("agent.name", propertyValue);
    }
    
    /**
     * Missing parent directories are created first so a write to a fresh path doesn't fail for
     * lack of a folder; a bare file name such as "instance.properties" has a null parent, so
     * nothing is created. Any IOException is logged and swallowed, so storeAgentName and
     * clearAgentName callers get no sign that the write failed.
     */
    private void storePropertyToFile(String propertyName, String propertyValue) {
        try {
            Path parent = Paths.get(instancePropertiesFileName).getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            LoaderTools.storePropertyToFile(instancePropertiesFileName, propertyName, propertyValue);
        } catch (IOException ex) {
            Log.writeError(ex);
        }
    }
    
    //getters
    Vendor getVendor() {
        return vendor;
    }

    String getOutputFolder() {
        return outputFolder;
    }
    
    Path getSeedDatFolder() {
        return seedDatFolder;
    }

    String getNetworkInstanceId() {
        return networkInstanceId;
    }

    String getStorageType() {
        return storageType;
    }

    long getOutFileSize() {
        return outFileSize;
    }

    long getSnowballOutFileSize() {
        return snowballOutFileSize;
    }

    /**
     * The remaining getters are public, but because the class is package-private, outside code can
     * only use them on an instance passed out from this package.
     */
    public int getMonitorPeriod() {
        return monitorPeriod;
    }

    public int getHealthCheckPeriod() {
        return healthCheckPeriod;
    }

    public int getCheckLocalSnowballStatePeriod() {
        return checkLocalSnowballStatePeriod;
    }

    public int getCheckAwsSnowballStatePeriod() {
        return checkAwsSnowballStatePeriod;
    }

    public int getLeaseTime() {
        return leaseTime;
    }
    
    public PoolsProperties getPoolsProperties() {
        return poolsProperties;
    }

    @Deprecated
    public String getSourceTempSchemaName() {
        return sourceTempSchemaName;
    }

    @Deprecated
    public String getNullValueReplacement() {
        return nullValueReplacement;
    }
    
    public String getDecimalSeparatorForCommunication() {
        return decimalSeparatorForCommunication;
    }

    public int getS3UploadingThreadPoolSize() {
        return s3UploadingThreadPoolSize;
    }

    public int getRedshiftCopyingThreadPoolSize() {
        return redshiftCopyingThreadPoolSize;
    }

    public int getRedshiftServicingThreadPoolSize() {
        return redshiftServicingThreadPoolSize;
    }

    public int getCopyCommandCountThreshold() {
        return copyCommandCountThreshold;
    }

    public int getStagingTableCountThreshold() {
        return stagingTableCountThreshold;
    }
    
    public int getRowProcessorCount() {
        return rowProcessorCount;
    }
    
    public int getRowProcessorBufferSize() {
        return rowProcessorBufferSize;
    }

    public boolean isExtractorTeradataFastexport() {
        return teradataFastexport;
    }
    
    public String getTeradataCharset() {
        return teradataCharset;
    }
}
