package com.amazon.diagnostics.telemetry;

import com.amazon.diagnostics.telemetry.recorddetails.RecordDetail;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base telemetry: records are stamped with this instance's type and put on the queue given at
 * construction, which Telemetries shares among all instances.
 */
class TelemetryImpl implements Telemetry {

    private Type type;
    private BlockingQueue<Record> records;
    /**
     * Copy-on-write lists let handlers be added while the telemetry thread iterates; each loop
     * sees a snapshot.
     */
    private List<RecordHandler> recordsHandlers = new CopyOnWriteArrayList<>();
    private List<ResultHandler> resultHandlers = new CopyOnWriteArrayList<>();
    /**
     * Result handlers that have run at least once; see {@link ResultHandler#continueHandling()}.
     */
    private final Set<ResultHandler> handledResultHandlers = ConcurrentHashMap.newKeySet();
    /**
     * Static, so one switch covers every telemetry instance; it starts enabled.
     */
    private static boolean runTelemetries = true;

    /**
     * Default constructor.
     *
     * @param type type of telemetry.
     * @param records queue of telemetry records.
     */
    TelemetryImpl(Type type, BlockingQueue<Record> records) {
        this.type = type;
        this.records = records;
    }

    /**
     * Read by the Telemetries thread once when it starts.
     */
    protected static boolean isRunTelemetries() {
        return runTelemetries;
    }

    /**
     * Enables or disables adding records to the common telemetry queue
     * {@link Telemetries#telemetriesRecords}.
     *
     * @param runTelemetries {@code false} to prevent records from adding to common telemetry queue, {@code true} otherwise.
     */
    protected static void setRunTelemetriesValue(boolean runTelemetries) {
        TelemetryImpl.runTelemetries = runTelemetries;
    }

    /**
     * Adds created record to queue for asynchronous handling.
     *
     * @param recordType type of record.
     * @param recordDetail detail of record.
     * @param recordData detailed info about record.
     *
     * @see #addRecord(String, RecordType, RecordDetail, String) for details.
     */
    @Override
    public void addRecord(RecordType recordType, RecordDetail recordDetail, String recordData) {
        // Uses Record.DEFAULT_PROCESS_ID as the process id.
        addRecord(Record.DEFAULT_PROCESS_ID, recordType, recordDetail, recordData);
    }

    /**
     * Adds created record to queue for asynchronous handling
     *
     * @param recordType type of record.
     * @param recordData detailed info about record.
     *
     * @see #addRecord(String, RecordType, RecordDetail, String) for details.
     */
    @Override
    public void addRecord(RecordType recordType, String recordData) {
        // No record detail; RecordImpl.toString prints "null" for it.
        addRecord(Record.DEFAULT_PROCESS_ID, recordType, null, recordData);
    }

    /**
     * Add created record to queue for asynchronous handling
     *
     * @param processId id of process, which record came from.
     * @param recordType type of record.
     * @param recordData detailed info about record.
     *
     * @see #addRecord(String, RecordType, RecordDetail, String) for details.
     */
    @Override
    public void addRecord(String processId, RecordType recordType, String recordData) {
        addRecord(processId, recordType, null, recordData);
    }

    /**
     * Adds created record to queue for asynchronous handling.
     *
     * @param processId id of process, which record came from.
     * @param recordType type of record.
     * @param recordDetail detail of record.
     * @param recordData detailed info about record.
     */
    @Override
    public void addRecord(String processId, RecordType recordType, RecordDetail recordDetail, String recordData) {
        // While disabled, records are dropped rather than queued.
        if (runTelemetries) {
            // With the unbounded queue passed by Telemetries, add never blocks or fails for
            // capacity.
            records.add(new RecordImpl(processId, getType(), recordType, recordDetail, recordData));
        }
    }

    /**
     * Adds record handler to telemetry.
     *
     * @param handler Telemetry records handler.
     */
    @Override
    public void addRecordHandler(RecordHandler handler) {
        recordsHandlers.add(handler);
    }

    /**
     * Adds result handler to telemetry.
     *
     * @param handler Telemetry results handler.
     */
    @Override
    public void addResultHandler(ResultHandler handler) {
        resultHandlers.add(handler);
    }

    /**
     * Returns list, that contains record handlers.
     *
     * @return list, that contains record handlers.
     */
    @Override
    public List<RecordHandler> getRecordsHandlers() {
        // Returns the live list, not a copy; callers' changes affect handling.
        return recordsHandlers;
    }

    /**
     * Returns list, that contains result handlers.
     *
     * @return list, that contains result handlers.
     */
    @Override
    public List<ResultHandler> getResultHandlers() {
        // Returns the live list; Telemetries scans it for handlers that still continue.
        return resultHandlers;
    }

    /**
     * Getter for telemetry type.
     *
     * @return type of telemetry.
     */
    @Override
    public Type getType() {
        return type;
    }

    /**
     * Starts handling of records and result exceptions.
     *
     * @param line record to handle.
     */
    @Override
    public void handle(Record line) {
        // Record handlers run before result handlers, and result handlers that continue handling
        // run again for every record.
        handleRecordLine(line);
        handleResult();
    }

    /**
     * Passes the record to every registered record handler.
     *
     * @param line record to handle.
     */
    private void handleRecordLine(Record line) {
        // Every registered handler receives the record, in registration order.
        getRecordsHandlers()
                .forEach(recordHandler -> recordHandler.handle(line));
    }

    /**
     * Starts handling of result exceptions.
     *
     */
    @Override
    public void handleResult() {
        // A handler runs on its first call, and later only while it continues handling.
        getResultHandlers().stream()
                .filter(handler -> handledResultHandlers.add(handler) || handler.continueHandling())
                .forEach(ResultHandler::handle);
    }

    /**
     * Implementation of {@link Record} interface.
     */
    private static final class RecordImpl implements Record {
        /**
         * Fields are set once in the constructor and never changed.
         */
        private String processId;
        private Type telemetryType;
        private RecordType recordType;
        private RecordDetail recordDetail;
        private String recordData;

        /**
         * Default constructor
         * @param processId id of process, which record came from.
         * @param telemetryType type of telemetry which handles record.
         * @param recordType type of record.
         * @param recordDetail detail of record.
         * @param recordData detailed info about record.
         */
        private RecordImpl(String processId, Type telemetryType, RecordType recordType, RecordDetail recordDetail, String recordData) {
            this.processId = processId;
            this.telemetryType = telemetryType;
            this.recordType = recordType;
            this.recordDetail = recordDetail;
            this.recordData = recordData;
        }

        @Override
        public String getProcessId() {
            return processId;
        }

        @Override
        public Type getTelemetryType() {
            return telemetryType;
        }

        @Override
        public RecordType getRecordType() {
            return recordType;
        }

        @Override
        public RecordDetail getRecordDetail() {
            return recordDetail;
        }

        @Override
        public String getRecordData() {
            return recordData;
        }

        @Override
        public String toString() {
            // telemetryType and recordType must be non-null here; only recordDetail is
            // null-checked.
            final StringBuilder sb = new StringBuilder();
            sb.append("Record {");
            sb.append("processId = ").append(processId);
            sb.append(", telemetryType = ").append(telemetryType.toString());
            sb.append(", recordType = ").append(recordType.toString());
            sb.append(", recordDetail = ").append(recordDetail != null ? recordDetail.toString() : "null");
            sb.append(", recordData = ").append(recordData);
            sb.append("}");
            return sb.toString();
        }
    }
}
