package com.amazon.diagnostics.telemetry;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Public class with global telemetries handlers.
 * This telemetries used for centralized storing residual logic.
 *
 * {@code Telemetries#ALL} means that every record should be successfully handled
 * by all telemetry record handlers.
 */
public final class Telemetries extends TelemetryImpl implements Runnable {
    /**
     * Single queue shared by ALL and S3; it must be initialized before ALL, whose constructor
     * passes it on.
     */
    private static BlockingQueue<Record> telemetriesRecords = new LinkedBlockingQueue<>();
    /**
     * Creating this instance starts the daemon consumer thread.
     */
    public static final Telemetry ALL = new Telemetries();
    public static final Telemetry S3 = new TelemetryImpl(Type.S3_TELEMETRY, telemetriesRecords);
    private static final Telemetry[] TELEMETRIES = new Telemetry[] { ALL, S3 };

    /**
     * Null until the first record is handled, so handling never counts as finished before then.
     */
    private static Status telemetriesStatus;

    public static Status getTelemetriesStatus() {
        return telemetriesStatus;
    }

    public static void setTelemetriesStatus(Status telemetriesStatus) {
        Telemetries.telemetriesStatus = telemetriesStatus;
    }

    /**
     * Flag that means that there are no unhandled records and result exceptions.
     *
     * @return {@code true} if there are no records available in record queue and no result exceptions,
     * {@code false} otherwise.
     */
    public static boolean isTelemetriesHandlingFinished() {
        // Status, queue size and result handlers are read separately, not as one snapshot.
        return isHandled() && isRecordsHandlingFinished() && isResultsHandlingFinished();
    }

    /**
     * Flag for global status handler.
     *
     * @return {@code true} if status is {@link Status#HANDLED}, {@code false} otherwise.
     */
    private static boolean isHandled() {
        return getTelemetriesStatus() == Status.HANDLED;
    }

    /**
     * Flag for records queue.
     *
     * @return {@code true} if records queue is empty {@code false} otherwise.
     */
    private static boolean isRecordsHandlingFinished() {
        return telemetriesRecords.size() == 0;
    }

    /**
     * Flag for chosen telemetry result handlers, that must be handled.
     *
     * @return {@code true} if counted number of result handlers that should be continued is 0.
     */
    private static boolean isResultsHandlingFinished() {
        // Any result handler still asking to continue keeps handling unfinished.
        return Arrays.stream(TELEMETRIES)
                .flatMap(telemetry -> telemetry.getResultHandlers().stream())
                .filter(ResultHandler::continueHandling)
                .count() == 0;
    }

    /**
     * Acquires telemetry depending on its type.
     * Telemetry should be added to TELEMETRIES array,
     * for it to start get records.
     *
     * @param telemetryType required telemetry.
     * @return required telemetry, or null if telemetry not found.
     */
    private Telemetry getTelemetryByType(Type telemetryType) {
        switch (telemetryType) {
            case S3_TELEMETRY:
                return S3;
            case ALL_TELEMETRIES:
                return ALL;
            default:
                return null;
        }
    }

    private Telemetries() {
        super(Type.ALL_TELEMETRIES, telemetriesRecords);
        Thread thread = new Thread(this, "Telemetries thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts global handling of records and results.
     */
    @Override
    public void run() {
        // Checked once at thread start; if telemetries are disabled then, this thread never
        // consumes records.
        if (isRunTelemetries()) {
            try {
                // Result handlers run once before the first record is taken.
                handleResultByAllTelemetries();
                while (!Thread.interrupted()) {
                    // Blocks until a record arrives.
                    final Record line = telemetriesRecords.take();
                    setTelemetriesStatus(Status.HANDLING);
                    // An unchecked exception from a handler is logged and the loop goes on.
                    try {
                        handleByTelemetries(line);
                    } catch (RuntimeException e) {
                        Logger.TELEMETRY.writeError(e);
                    }
                    setTelemetriesStatus(Status.HANDLED);
                }
            } catch (InterruptedException e) {
                // Interruption ends the loop and the thread.
                Logger.TELEMETRY.writeError(e);
            }
        }
    }

    /**
     * Handles record with record handlers, depending on its telemetry type.
     *
     * @param line record to handle.
     */
    private void handleByTelemetries(Record line) {
        Type telemetryType = line.getTelemetryType();
        if (telemetryType.equals(Type.ALL_TELEMETRIES)) {
            handleRecordLineByAllTelemetries(line);
        } else {
            Telemetry telemetry = getTelemetryByType(telemetryType);
            // The matching telemetry runs its record and result handlers first.
            telemetry.handle(line);
            // the record is also handled by the global telemetry's own handlers
            handle(line);
        }
    }

    /**
     * Handle record by all telemetries by their record handlers.
     *
     * @param line record to handle.
     */
    private void handleRecordLineByAllTelemetries(Record line) {
        // ALL is in TELEMETRIES too, so its own handlers run as well.
        Arrays.asList(TELEMETRIES).forEach(telemetry -> telemetry.handle(line));
    }

    /**
     * Handle result exceptions by all telemetries by their result handlers.
     */
    private void handleResultByAllTelemetries() {
        Arrays.asList(TELEMETRIES).forEach(Telemetry::handleResult);
    }

    /**
     * @see TelemetryImpl#runTelemetries for details.
     *
     * @param runTelemetries {@code false} to prevent records from adding to common telemetry queue, {@code true} otherwise.
     */
    public static void setRunTelemetries(boolean runTelemetries) {
        setRunTelemetriesValue(runTelemetries);
    }
}
