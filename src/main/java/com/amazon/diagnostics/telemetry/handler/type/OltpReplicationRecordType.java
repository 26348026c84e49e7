package com.amazon.diagnostics.telemetry.handler.type;

import com.amazon.diagnostics.telemetry.RecordType;

/**
 * The types Telemetry Record.
 */
public enum OltpReplicationRecordType implements RecordType {
    VERSION("version", 1), //Agent version.
    PLATFORM("platform", 2), //Linux | Windows | Mac OS X.
    /**
     * Order numbers here are not contiguous: 1, 2 and 5, then 11 to 14, then 55 onward.
     */
    JAVA_VERSION("java_version", 5), //as reported by system property java.version

    SOURCE_DB_HASH("source_db_hash", 11), // unique identifier for source (DB server)
    TARGET_DB_HASH("target_db_hash", 12), // unique identifier for target (DB server)
    SOURCE_ENGINE("source_engine", 13),
    TARGET_ENGINE("target_engine", 14),
    /**
     * The number 57 continues after the common entries 55 and 56, which are declared further down.
     */
    STATUS("status", 57), // status of the replication task
    TABLES_LOADED("tables_loaded", 58), // Number of tables which have been loaded into target
    TABLES_QUEUED("tables_queued", 59), // Number of tables which have been queued for load into target
    TABLES_ERRORED("tables_errored", 60), // Number of tables which have errored while loading into the target
    SOURCE("source", 61), // json representation of the source database
    TARGET("target", 62), // json representation of the target database
    DMS_TYPE("dms_type", 63), // type of dms 'instance','serverless', or null
    // Common fields are here. Numbers from 55
    START_TELEMETRY_PROCESS("version", 55),
    /**
     * START_TELEMETRY_PROCESS and this entry reuse the name "version". Because VERSION is declared
     * first, getByName("version") never yields either of them.
     */
    FINISH_TELEMETRY_PROCESS("version", 56),

    // Snowball related fields
    SNOWBALL_USAGE("snowball_usage", 64),
    SNOWBALL_FREE_SPACE("snowball_free_space", 65),
    SNOWBALL_TOTAL_SIZE("snowball_total_size", 66),
    SNOWBALL_VERSION("snowball_version", 67),
    SNOWBALL_JOB_ID("snowball_job_id", 68),
    SNOWBALL_LATENCY("snowball_latency", 69),

    //Tasks related fields
    AGENT_VERSION("agent_version", 70), // the version of this cdc agent
    SSL_USED("ssl_used", 71), // 0: if no SSL has been used anywhere , 1: at least for one data transfer
    AGENT_ID("agent_id", 72), // the ID of this cdc agent
    MIGRATION_TYPE("migration_type", 73), // full load | cdc | full load and cdc
    TASK_ID("task_id", 74), // the ID of the task in question
    LOCAL_ELAPSED_TIME("local_elapsed_time", 75), // the time elapsed in this task
    REMOTE_TASK_ID("remote_task_id", 76), // the ID of the remote task pair to this task
    REMOTE_ELAPSED_TIME("remote_elapsed_time", 77); // the time elapsed in the remote task paired with this task

    private final String name;
    private final int orderNo;

    OltpReplicationRecordType(String name, int orderNo) {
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
     * Linear scan over values() in declaration order. Returns null for an unknown or null name.
     */
    public static RecordType getByName(String name) {
        RecordType result = null;
        for (RecordType recordType : values()) {
            if (recordType.getName().equals(name)) {
                result = recordType;
                break;
            }
        }
        return result;
    }
}
