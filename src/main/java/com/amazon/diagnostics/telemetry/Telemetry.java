package com.amazon.diagnostics.telemetry;

import com.amazon.diagnostics.telemetry.recorddetails.RecordDetail;

import java.util.List;

/**
 * Telemetry for deferred handling of some data.
 * Add data to telemetry with one of the add methods :
 * {@code addRecord(String, RecordType, RecordDetail, String)}
 * {@code addRecord(RecordType, RecordDetail, String)}
 * {@code addRecord(String, RecordType, String)}
 * {@code addRecord(RecordType, String)}
 *
 * Add record and result handlers to telemetry for handling tasks. These handlers starts handling
 * after telemetry receives created record with different {@code addRecord} methods.
 */
public interface Telemetry {

    /**
     * Add created record to queue for asynchronous handling.
     *
     * @param processId id of process, which record came from.
     * @param recordType type of record.
     * @param recordDetail detail of record.
     * @param recordData detailed info about record.
     */
    void addRecord(String processId, RecordType recordType, RecordDetail recordDetail, String recordData);

    /**
     * Create record, add created record to queue for asynchronous handling.
     *
     * @param recordType type of record.
     * @param recordDetail detail of record.
     * @param recordData detailed info about record.
     */
    void addRecord(RecordType recordType, RecordDetail recordDetail, String recordData);

    /**
     * Create record, add created record to queue for asynchronous handling.
     *
     * @param processId id of process, which record came from.
     * @param recordType type of record.
     * @param recordData detailed info about record.
     */
    void addRecord(String processId, RecordType recordType, String recordData);

    /**
     * Create record, adds created record to queue for asynchronous handling.
     *
     * @param recordType type of record.
     * @param recordData detailed info about record.
     */
    void addRecord(RecordType recordType, String recordData);

    /**
     * Add Record handler for telemetry
     *
     * @param handler Record handler to be added.
     */
    void addRecordHandler(RecordHandler handler);

    /**
     * Add Result handler for telemetry
     *
     * @param handler Result handler to be added.
     */
    void addResultHandler(ResultHandler handler);

    /**
     * Get all Record handlers for telemetry.
     *
     * @return List of Record handlers.
     */
    List<RecordHandler> getRecordsHandlers();

    /**
     * Get all result handlers for telemetry.
     *
     * @return List of result handlers.
     */
    List<ResultHandler> getResultHandlers();

    /**
     * Handle every Record with created record handlers and Result with
     * result handlers.
     * Records handled by {@link RecordHandler#handle(Record)} methods.
     * If no record handlers present, then only {@link #handleResult()} starts.
     *
     * @param records Records to handle by Record handlers.
     */
    void handle(Record records);

    /**
     * Handle result exception with registered results handlers.
     */
    void handleResult();

    /**
     * Type stamped on every record this telemetry creates; the Telemetries thread uses it to
     * choose which telemetries handle the record. In TelemetryImpl all instances write to one
     * shared queue, the add methods do nothing while runTelemetries is false, overloads without a
     * process id use Record.DEFAULT_PROCESS_ID, and handle runs every record handler and then
     * every result handler.
     */
    Type getType();
}
