/*
 * Extracts the large-object column values of one extracting request into files through LOBHelper.
 * It also keeps resumable progress in a LOBSnapshot, which it stores through LOBSnapshotTools.
 * fetchData loads or creates the snapshot and builds a LOB query that starts from the snapshot's
 * row number. It returns early when the query has no LOB columns or the helper reports synchronous
 * mode; otherwise it streams the result set row by row. Counters are AtomicLongs so that the
 * progress getters can read them while fetching runs. Stop requests are checked before connecting,
 * before executing and at every row.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.tomcat.jdbc.pool.DataSource;

public final class LOBExtractingTask extends BaseExtractingTask {
    private static final String TASK_DESCRIPTION = "LOB extracting task";
    /**
     * Equals 10,485,760 bytes, the amount fetched since the last save that triggers another
     * snapshot save.
     */
    private static final long MAX_FETCHED_BYTES = 10 * 1024 * 1024;
    private final LOBHelper lobHelper;
    private final LOBSnapshotTools lobSnapshotTools;
    /**
     * Holds the cumulative total, including bytes restored from a loaded snapshot; fetchedBytes
     * counts only since the last save and is reset after each save.
     */
    private final AtomicLong fetchedTotalBytes = new AtomicLong(0);
    private final AtomicLong fetchedBytes = new AtomicLong(0);
    /**
     * Holds the key-aggregate value of the last processed row, not a count of rows read in this
     * run.
     */
    private final AtomicLong rowNum = new AtomicLong(0);
    private LOBSnapshot lobSnapshot;
    /**
     * A value of -1 means the total is not yet known, and getProgress reports 0 until fetchData
     * sets it.
     */
    private long rowCount = -1;

    LOBExtractingTask(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest) {
        super(dataSource, vendorExtractor, extractingRequest);

        // Both helpers share this prefix, and the snapshot tools are given the FilesTools object
        // obtained from lobHelper.
        final String messagePrefix = "[" + this.getTaskName() + "]: " + TASK_DESCRIPTION + ": ";
        lobHelper = new LOBHelper(getLogWrapper(), messagePrefix, vendorExtractor, extractingRequest);
        lobSnapshotTools = new LOBSnapshotTools(getLogWrapper(), messagePrefix, lobHelper.getFilesTools());
    }

    public ExtractingProgress getExtractingProgress() {
        long processedRowNum = rowNum.get();
        // Negative counters are reported as 0; the fourth argument is always 0.
        ExtractingProgress result = new ExtractingProgress(
                getProgress(), // progress
                processedRowNum < 0 ? 0 : processedRowNum, // rows processed
                rowCount < 0 ? 0 : rowCount, // rows total
                0,
                fetchedTotalBytes.get(), // bytes processed
                getProcessingTime() // processing time
        );
        return result;
    }

    @Override
    void processData() throws Exception {
        fetchData();
    }

    @Override
    public double getProgress() {
        long processedRowNum = rowNum.get();
        // Returns 0 while the total is unknown and 1 for an empty table; otherwise it returns the
        // ratio, for example 250 of 1000 gives 0.25.
        return rowCount == -1 ? 0 : rowCount == 0 ? 1 :
                processedRowNum < 0 ? 0 : 1.0 * processedRowNum / rowCount;
    }

    private void fetchData() throws SQLException, IOException, DmtExtractorException {
        final LogWrapper logWrapper = getLogWrapper();
        logWrapper.writeInfo("[%s]: The %s is starting.", getTaskName(), TASK_DESCRIPTION);
        if (isStopping()) {
            logWrapper.writeInfo("[%s]: The %s was stopped.", getTaskName(), TASK_DESCRIPTION);
            setStopped(true);
            return;
        }

        // The snapshot is loaded before the query is built so that a resumed run passes the stored
        // row number to build4lob.
        loadSnapshot();

        final DataSource dataSource = getDataSource();
        final ExtractingRequest extractingRequest = getExtractingRequest();
        final VendorExtractor vendorExtractor = getVendorExtractor();

        QueryBuilder queryBuilder = new QueryBuilder(getDataSource(), vendorExtractor, extractingRequest);
        ExtractingQuery extractingQuery = queryBuilder.build4lob(lobSnapshot.getRowNumber());
        boolean existLobField = extractingQuery.getColumns().stream()
                .anyMatch(extractingColumn -> extractingColumn.getColumnRule().isLob());
        if (!existLobField) {
            logWrapper.writeInfo("[%s]: The %s finished. No LOB columns found in the table.", getTaskName(), TASK_DESCRIPTION);
            return;
        }
        lobHelper.setUniqueColumns(extractingQuery.getUniqueColumns());
        // In synchronous mode the unique columns are handed to the helper and the method returns
        // without querying.
        if (lobHelper.isSynchronously()) {
            logWrapper.writeInfo("[%s]: The %s finished.", getTaskName(), TASK_DESCRIPTION);
            return;
        }

        // Only a fresh snapshot (row number 0 or below) records the LOB count and columns and is
        // saved at once; a resumed snapshot keeps what it stored before.
        if (lobSnapshot.getRowNumber() <= 0) {
            lobSnapshot.setLobCount(extractingQuery.getLobCount());
            lobSnapshotTools.addColumns(vendorExtractor, lobSnapshot, extractingQuery.getColumns());
            saveSnapshot();
        }

        // rowCount is assigned only after the early returns, so those paths leave progress at 0.
        rowCount = extractingQuery.getRowCount();

        try (Connection connection = dataSource.getConnection()) {
            if (isStopping()) {
                setStopped(true);
                return;
            }

            // Session settings are applied before the statement is prepared, so the query runs
            // under them.
            QueryBuilder.setAutoCommit(connection, vendorExtractor.getConnectionAutoCommit());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getContextCommandText());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getTimeZoneCommandText());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getNlsDateLanguageCommandText());

            String queryText = extractingQuery.getQueryText();

            try (PreparedStatement statement = prepareStatement(connection, queryText)) {
                if (isStopping()) {
                    setStopped(true);
                    return;
                }

                long startTime = System.currentTimeMillis();
                long reportTime = 0;
                logWrapper.writeInfo("[%s]: %s: Execute query...\n%s", getTaskName(), TASK_DESCRIPTION, queryText);
                statement.setFetchSize(getFetchSize());
                final long fetchingStartTime = System.currentTimeMillis();
                ResultSet resultSet = statement.executeQuery();
                boolean isThrownException = false;
                try {
                    logWrapper.writeInfo("[%s]: %s: Ready to processing...", getTaskName(), TASK_DESCRIPTION);
                    final String nameKeyAggregate = vendorExtractor.getNameKeyAggregate();
                    int dataColumnCount = extractingQuery.getColumns().size();
                    long rowIndex = 0;
                    // An empty result skips the loop and the finished marking, so the snapshot is
                    // not flagged finished.
                    if (resultSet.next()) {
                        updateProcessingTime();
                        notifyController();

                        do {
                            rowIndex++;
                            if (isStopping()) {
                                setStopped(true);
                                break;
                            }

                            // JDBC indexes are 1-based and follow the order of the query's column
                            // list; columns that are off or not LOB return null and add no bytes.
                            for (int columnNum = 1; columnNum <= dataColumnCount; columnNum++) {
                                Column column = extractingQuery.getColumns().get(columnNum - 1);
                                LOBProperty lobProperty = createFileLargeObjectData(column, resultSet, columnNum);
                                if (lobProperty != null) {
                                    fetchedTotalBytes.addAndGet(lobProperty.getSize());
                                    fetchedBytes.addAndGet(lobProperty.getSize());
                                }
                            }
                            // Because rowNum and the snapshot row number come from the
                            // key-aggregate column, a resumed run restarts from that key value.
                            rowNum.set(resultSet.getLong(nameKeyAggregate));
                            lobSnapshot.setRowNumber(rowNum.get());
                            lobSnapshot.setFetchedBytes(fetchedTotalBytes.get());
                            lobSnapshotTools.createKeysValue(lobSnapshot, resultSet, extractingQuery.getUniqueColumns());
                            updateProcessingTime();
                            // Saves happen only at row boundaries: with 4 MiB LOBs the counter
                            // reaches 12 MiB after the third row, which exceeds the limit, so the
                            // snapshot is saved and the counter reset.
                            if (fetchedBytes.get() > MAX_FETCHED_BYTES) {
                                saveSnapshot();
                                fetchedBytes.set(0);
                                notifyController();
                            }

                            // reportTime starts at 0, so the first row always reports; after that
                            // it reports at most once every 5 seconds. The elapsed time is
                            // measured from before executeQuery, so it includes query execution.
                            if (System.currentTimeMillis() > reportTime + 5000L) {
                                double seconds = (System.currentTimeMillis() - fetchingStartTime) / 1000.0;
                                onChangeFetchSize(resultSet);
                                logWrapper.writeInfo("[%s]: %s: Processed %d rows in %.3f sec. (%s), fetchSize = %d",
                                        getTaskName(), TASK_DESCRIPTION, rowIndex, seconds,
                                        getTextTimeDurations(Math.round(seconds)), resultSet.getFetchSize());
                                reportTime = System.currentTimeMillis();
                            }

                        } while (resultSet.next());

                        // A stopped run is not marked finished, so its last saved snapshot lets a
                        // later run resume.
                        if (!isStopping()) {
                            lobSnapshot.setFinished(true);
                            saveSnapshot();
                        }
                        updateProcessingTime();
                        notifyController();
                    }
                } catch (Throwable throwable) {
                    // The flag tells closeResultSet that it is closing on a failure path; the
                    // throwable is rethrown after the trace message.
                    isThrownException = true;
                    logWrapper.writeTrace("[%s]: The exception was caught. Cancellation of data extracting.\nThe error: %s",
                            getTaskName(), throwable.toString());
                    throw throwable;
                } finally {
                    closeResultSet(resultSet, isThrownException);
                }
            } catch (SQLException ex) {
                // Covers SQLExceptions from preparing and executing as well as those rethrown from
                // the inner block, and logs the query text before rethrowing.
                logWrapper.writeInfo("[%1$s]: %2$s: Fetching data from [%1$s] failed with the error: %3$s\nQuery text:\n%4$s",
                        getTaskName(), TASK_DESCRIPTION, ex.getMessage(), queryText);
                throw ex;
            }
        } finally {
            // Runs on the early stop returns as well, so "finished" is logged even after a stop.
            updateProcessingTime();

            if (isStopped())
                logWrapper.writeInfo("[%s]: The %s was stopped.", getTaskName(), TASK_DESCRIPTION);
            logWrapper.writeInfo("[%s]: The %s finished.", getTaskName(), TASK_DESCRIPTION);
        }
    }

    private void loadSnapshot() {
        // A null result from load means no stored snapshot, so a new one is created; the counters
        // then start from its stored values.
        lobSnapshot = lobSnapshotTools.load();
        if (lobSnapshot == null)
            lobSnapshot = lobSnapshotTools.createSnapshot();
        rowNum.set(lobSnapshot.getRowNumber());
        fetchedTotalBytes.set(lobSnapshot.getFetchedBytes());
    }

    private void saveSnapshot() throws IOException {
        lobSnapshotTools.save(lobSnapshot);
    }

    private LOBProperty createFileLargeObjectData(Column column, ResultSet resultSet, int columnIndex) throws SQLException, IOException {
        // The off check comes first, so a column marked off is skipped even if it is a LOB.
        if (column.getColumnRule().isOff()) {
            return null;
        }
        if (column.getColumnRule().isLob()) {
            return lobHelper.createFileLargeObjectData4LOB(column, resultSet, columnIndex);
        }
        return null;
    }

}
