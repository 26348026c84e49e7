package com.amazon.diagnostics.telemetry;

import com.amazon.diagnostics.telemetry.recorddetails.RecordDetail;

/**
 * Record of Telemetry.
 * Contains the following data :
 * - Process ID
 * - Telemetry type
 * - Record type
 * - Record detail
 * - Record data
 */
public interface Record {
    /**
     * Process id given to records added through overloads that take no process id.
     */
    String DEFAULT_PROCESS_ID = "defaultProcessId";

    String getProcessId();
    Type getTelemetryType();
    RecordType getRecordType();
    RecordDetail getRecordDetail();
    String getRecordData();
    @Override
    String toString();
}
