package com.amazon.diagnostics.telemetry.handler.type;

import com.amazon.diagnostics.telemetry.RecordType;

/**
 * The types Telemetry Record.
 */
public enum NosqlExtractorRecordType implements RecordType {
    /**
     * Names of the entries must stay distinct, since getByName returns the first match. Order
     * numbers run 1 to 18 here, and the common entries jump to 55.
     */
    VERSION("version", 1), // the extractor version
    PLATFORM("platform", 2), // <Linux | Windows | Mac OS X>
    SOURCE_DB_HASH("source_db_hash", 3),
    TARGET_DB_HASH("target_db_hash", 4),
    SOURCE_ENGINE("source_engine", 5), // <cassandra2nosql|dynamodb2nosql>
    TARGET_ENGINE("target_engine", 6), // <nosql2nosql>
    EXTRACTED_MEGABYTES("extracted_megabytes", 7), // <nosql2nosql> Number of megabytes extracted
    CASSANDRA_VERSION("cassandra_version", 8), // <cassandra2nosql> list of cassandra source cluster versions
    NUMBER_OF_NODES("number_of_nodes", 9), // <cassandra2nosql> list of cassandra source cluster node counts
    NUMBER_OF_DATACENTERS("number_of_datacenters", 10), // <cassandra2nosql> list of cassandra source cluster datacenter counts
    AGENT_VERSIONS("agents_versions", 11), // <cassandra2nosql> List of versions of the agents deployed
    SSL_USED("ssl_used", 12), // <cassandra2nosql> 0: No SSL used anywhere , 1: SSL used at least for one data transfer (i.e, intra-cluster or agent-coordinator)
    AGENT_COUNT("agents_count", 13), // <cassandra2nosql> number of agents deployed in the extraction (or agent coordinators)
    MIGRATION_TYPE("migration_type", 14), // <nosql2nosql|dynamodb2nosql> full load
    // <nosql2nosql|dynamodb2nosql> Extraction and compression data transfer (in minutes)
    ELAPSED_TIME_MIN_EXTRACT("elapsed_time_min_extract", 15),
    ELAPSED_TIME_MIN_UPLOAD("elapsed_time_min_upload", 16), // <nosql2nosql|dynamodb2nosql> Uploading time (in minutes)
    MEGABYTES_EXTRACT("megabytes_extract", 17), // <nosql2nosql> megabytes extracted
    MEGABYTES_UPLOAD("megabytes_upload", 18), // <nosql2nosql> megabytes uploaded

    // Common fields are here. Numbers from 55
    START_TELEMETRY_PROCESS("version", 55),
    /**
     * START_TELEMETRY_PROCESS and this entry reuse the name "version". Because VERSION is declared
     * first, getByName("version") always returns VERSION. The numbers 55 and 56 are shared with
     * the other record type enums.
     */
    FINISH_TELEMETRY_PROCESS("version", 56);

    private final String name;
    private final int orderNo;

    NosqlExtractorRecordType(String name, int orderNo) {
        this.name = name;
        this.orderNo = orderNo;
    }

    public String getName() {
        return this.name;
    }

    public int getOrderNo() {
        return this.orderNo;
    }

    /**
     * Scans in declaration order and returns null for an unknown or null name rather than
     * throwing.
     */
    public static RecordType getByName(String name) {
        RecordType result = null;
        for (RecordType recordType : NosqlExtractorRecordType.values()) {
            if (recordType.getName().equals(name)) {
                result = recordType;
                break;
            }
        }
        return result;
    }
}
