package com.amazon.diagnostics.telemetry.handler.type;

import com.amazon.diagnostics.telemetry.RecordType;

/**
 * The types Telemetry Record.
 */
public enum OlapExtractorRecordType implements RecordType {
    VERSION("version", 1), // the extractor version
    PLATFORM("platform", 2),
    SOURCE_DB_HASH("source_db_hash", 3),
    TARGET_DB_HASH("target_db_hash", 4),
    SOURCE_ENGINE("source_engine", 5),
    TARGET_ENGINE("target_engine", 6),
    TOTAL_ROWS("total_rows", 7), // total_rows of all transformation subtasks. Used for progress reporting purposes
    TOTAL_BYTES("total_bytes", 8),// total_bytes of all transformation subtasks. Used for progress reporting purposes
    LOB_EXTRACTED("lob_extracted", 9), //To detect if at least one LOB column has been extracted by transformation, or not.
    COUNT_SUBTASK("count_subtask", 10), // number of subtasks in the transformation
    SOURCE_ENDPOINT("source_endpoint", 11), //source endpoint arn
    TARGET_ENDPOINT("target_endpoint", 12), // target endpoint arn
    COMPRESSION("compression", 13), // OFF = 0, ON = 1, or compression setting are not targeted for
    // Netezza == 0 || SqlServer == 1 || Oracle == 2 || SapAse == 3

    // Common fields are here. Numbers from 55
    START_TELEMETRY_PROCESS("version", 55),
    /**
     * Both common entries share the name "version" with VERSION, so getByName never returns them.
     * The numbers 55 and 56 match the other record type enums.
     */
    FINISH_TELEMETRY_PROCESS("version", 56);

    private final String name;
    private final int orderNo;

    private OlapExtractorRecordType(String name, int orderNo) {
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
     * Returns the first match in declaration order, or null when nothing matches, including a null
     * name.
     */
    public static RecordType getByName(String name) {
        RecordType result = null;
        for (RecordType recordType : OlapExtractorRecordType.values()) {
            if (recordType.getName().equals(name)) {
                result = recordType;
                break;
            }
        }
        return result;
    }
}
