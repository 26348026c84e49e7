/*
 * Streams rows from a source query without ordering them, renders each row as one delimited text
 * line, and deals the lines round-robin to a pool of CharacterRowProcessor threads that register
 * and finish chunks through the dispatcher. The constructor decides whether LOB columns are
 * handled, and the LOB helpers, snapshot tools and bucket folder exist only then. fetchData drives
 * the run in order: it builds the query, prepares LOB handling, opens a connection, runs the
 * session commands, streams the result set, then stops the processors and the dispatcher in
 * finally blocks. rowNum and fetchedBytes are atomic counters that the progress methods read while
 * fetching runs.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.tomcat.jdbc.pool.DataSource;

public class ExtractingTaskUnsorted extends AbstractExtractingTask {

    private static final String TASK_DESCRIPTION = "Extracting task (unsorted)";
    /**
     * Threshold on the query's row count: when rowCount is below 1000, a single row processor is
     * used instead of the configured count.
     */
    private static final int FETCHED_COUNT = 1000;
    private final LOBHelper lobHelper;
    private final LOBSnapshotTools lobSnapshotTools;
    private final String lobBucketFolder;
    private final List<String> buffer = new ArrayList<>(FETCHED_COUNT);
    /**
     * Column delimiter for data lines and the header line, taken from the copy parameters or '|'
     * when that value is null or empty.
     */
    private final String pipe;

    /**
     * Rows taken from the result set so far; it is incremented before a row is rendered, so the
     * first row is 1. Progress and log methods read it from other threads.
     */
    private AtomicLong rowNum;
    /**
     * Stays -1 until fetchData reads the row count from the built query; getProgress reports 0
     * while it is -1.
     */
    private long rowCount = -1;
    /**
     * Remains -1 unless the request, the vendor and the query all have LOBs.
     */
    private long lobCount = -1;
    private long totalBytes = 0;
    /**
     * Seeded from the request's recorded progress so a resumed run keeps its earlier total; the
     * size of each LOB file written is added to it.
     */
    private AtomicLong fetchedBytes;

    ExtractingTaskUnsorted(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest) {
        super(dataSource, vendorExtractor, extractingRequest);
        rowNum = new AtomicLong(0);
        fetchedBytes = new AtomicLong(extractingRequest.getExtractingProgress().getFetchedBytes());

        final String messagePrefix = "[" + getTaskName() + "]: " + TASK_DESCRIPTION + ": ";
        // LOB support is built only when the request asks for it; otherwise the three LOB fields
        // are null and the code below checks the request flag or lobHelper before using them.
        if (extractingRequest.isExtractLOBs()) {
            lobHelper = new LOBHelper(getLogWrapper(), messagePrefix, vendorExtractor, extractingRequest);
            lobSnapshotTools = new LOBSnapshotTools(getLogWrapper(), messagePrefix, lobHelper.getFilesTools());

            S3Endpoint s3Endpoint = extractingRequest.getUploadParameters().getS3Endpoint();
            // Bucket and folder prefix placed in front of each LOB file path written into a data
            // cell.
            lobBucketFolder = S3Tools.getFullBucketName(
                    S3Tools.getLOBBucketName(s3Endpoint),
                    S3Tools.getLOBBucketFolder(s3Endpoint));
        } else {
            lobHelper = null;
            lobSnapshotTools = null;
            lobBucketFolder = null;
        }

        String delimiterChar = extractingRequest.getUploadParameters().getCopyParameters().getDelimiterChar();
        pipe = (delimiterChar != null) && !delimiterChar.isEmpty() ? delimiterChar : new String(new char[]{'|'});
    }

    @Override
    public String toString() {
        final ExtractingRequest extractingRequest = getExtractingRequest();
        return "ExtractingTask{" +
                "\n" + extractingRequest.toString() +
                ",\noutFolder=" + getFilesTools().getOutFolder() +
                ", sliceCount=" + extractingRequest.getSliceCount() +
                ", fileSize=" + extractingRequest.getFileSize() +
                ", compressMethod=" + extractingRequest.getCompressMethod() +
                "\n}";
    }

    /**
     * Parameter summary written to the log at the start of fetchData.
     */
    private String getTaskInfo() {
        ExtractingRequest extractingRequest = getExtractingRequest();
        return "ExtractingTaskInfo{" +
                "sourceDBName=" + extractingRequest.getSourceDBName() +
                ", sourceSchemaName=" + extractingRequest.getSourceSchemaName() +
                ", sourceTableName=" + extractingRequest.getSourceTableName() +
                ", targetSchemaName=" + extractingRequest.getTargetSchemaName() +
                ", targetTableName=" + extractingRequest.getTargetTableName() +
                ", fromName=" + extractingRequest.getFromName() +
                ", whereCondition=" + extractingRequest.getWhereCondition() +
                ", orderBy=" + extractingRequest.getOrderBy() +
                ", outFolder=" + getFilesTools().getOutFolder() +
                ", startFetchSize=" + FetchSizeBalancer.getStartFetchSize() +
                ", sliceCount=" + extractingRequest.getSliceCount() +
                ", fileSize=" + extractingRequest.getFileSize() +
                ", compressMethod=" + extractingRequest.getCompressMethod() +
                ", startRowNum=" + extractingRequest.getExtractingProgress().getProcessedRowNum() +
                ", rowNum=" + rowNum.get() +
                '}';
    }

    /**
     * Snapshot of progress; a negative row number is reported as 0.
     */
    public ExtractingProgress getExtractingProgress() {
        final long processedRowNum = rowNum.get();
        final long fetchedSize = fetchedBytes.get();
        ExtractingProgress extractingProgress = new ExtractingProgress(getProgress(),
                processedRowNum < 0 ? 0 : processedRowNum, rowCount, totalBytes, fetchedSize,
                getProcessingTime());
        return extractingProgress;
    }

    public long getLobCount() {
        return lobCount;
    }

    @Override
    void processData() throws Exception {
        fetchData();
    }

    @Override
    public double getProgress() {
        final long processedRowNum = rowNum.get();
        // Reading rows and writing them to chunks each count for half. Example: rowCount 1000, 800
        // rows read and 400 written gives (400 + 200) / 1000 = 0.6. An empty table (rowCount 0)
        // reports 1.
        final double progressRows = getDispatcher().getWrittenToChunkRows() / 2.0 + processedRowNum / 2.0;
        return rowCount == -1 ? 0 : rowCount == 0 ? 1 : processedRowNum < 0 ? 0 : progressRows / rowCount;
    }

    /**
     * Main fetch loop; every early return on a stop request still passes through the outer
     * finally, which shuts down the dispatcher and closes the LOB resume files.
     */
    private void fetchData() throws SQLException, IOException, DmtExtractorException {
        final LogWrapper logWrapper = getLogWrapper();
        logWrapper.writeInfo("[%s]: %s: %s. Parameters: %s", getTaskName(), TASK_DESCRIPTION, getState().toString(), getTaskInfo());

        // Stop requests are checked before each costly step: query building, the connection, the
        // statement and the first fetch.
        if (this.isStopping()) {
            logWrapper.writeInfo("[%s]: %s was stopped.", getTaskName(), TASK_DESCRIPTION);
            setStopped(true);
            return;
        }

        final DataSource dataSource = getDataSource();
        final ExtractingRequest extractingRequest = getExtractingRequest();
        final VendorExtractor vendorExtractor = getVendorExtractor();
        ExtractingQuery extractingQuery = new QueryBuilder(dataSource, vendorExtractor, extractingRequest).build();
        setColumnsNames(extractingQuery.getTargetColumnNames());
        // Runs before the connection is opened, so LOB delegates or the LOB snapshot are in place
        // before any row is read.
        processLargeObjectData(extractingQuery);
        AbstractExtractingTask.Dispatcher dispatcher = null;

        try (Connection connection = dataSource.getConnection()) {

            if (this.isStopping()) {
                setStopped(true);
                return;
            }

            QueryBuilder.setAutoCommit(connection, vendorExtractor.getConnectionAutoCommit());

            // Session commands run on the same connection before the main query so they apply to
            // the values fetched.
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getContextCommandText());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getTimeZoneCommandText());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getNlsDateLanguageCommandText());

            // From here on getProgress returns a real ratio instead of 0.
            rowCount = extractingQuery.getRowCount();

            createInformationFile();

            String queryText = extractingQuery.getQueryText();
            int lineLength = extractingQuery.getApproximateLineWidth();

            try (PreparedStatement rez = prepareStatement(connection, queryText);) {

                if (this.isStopping()) {
                    setStopped(true);
                    return;
                }

                String nullValueReplacement = extractingRequest.getUploadParameters().
                        getCopyParameters().getNullValueReplacement();
                // Without a configured replacement, NULL columns are written as \N.
                if (Objects.isNull(nullValueReplacement) || nullValueReplacement.isEmpty()) {
                    nullValueReplacement = "\\N";
                }

                // The dispatcher is started before any processor is created, because processors
                // call its registerChunk and finishChunk.
                dispatcher = this.getDispatcher();
                dispatcher.start();

                long startTime = System.currentTimeMillis();
                // Starting at 0 makes the first row trigger a report, and later reports follow at
                // most every 5 seconds.
                long reportTime = 0;
                logWrapper.writeInfo("[%s]: %s: Execute query...\n%s",
                        getTaskName(),
                        TASK_DESCRIPTION,
                        queryText);

                rez.setFetchSize(getFetchSize());
                final long fetchingStartTime = System.currentTimeMillis();
                ResultSet rs = rez.executeQuery();
                // Tells closeResultSet whether it is closing after a failure.
                boolean isThrownException = false;
                try {

                    if (this.isStopping()) {
                        setStopped(true);
                        return;
                    }

                    CharacterRowBuffer rowBuffer = new CharacterRowBuffer(logWrapper, extractingQuery.getApproximateLineWidth());
                    int rowProcessorCount = (rowCount < FETCHED_COUNT) ? 1 : extractingRequest.getRowProcessorCount();
                    // Header line: column names joined by the delimiter and ending in a newline,
                    // given to each processor.
                    final String columnsNames = getColumnsNames().stream().collect(Collectors.joining(pipe, "", String.valueOf('\n')));

                    logWrapper.writeInfo("[%s]: %s: Ready to processing...",
                            getTaskName(),
                            TASK_DESCRIPTION);

                    int dataColumnCount = extractingQuery.getColumns().size();
                    // Processors are created only when at least one row exists; an empty result
                    // goes straight to the cleanup below.
                    if (rs.next() && !this.isStopping()) {
                        CharacterRowProcessor[] rowProcessor = new CharacterRowProcessor[rowProcessorCount];
                        for (int index = 0; index < rowProcessorCount; ++index) {
                            rowProcessor[index] = new CharacterRowProcessor(logWrapper,
                                    index, rowProcessorCount,
                                    extractingRequest.getSliceCount(),
                                    extractingRequest.getRowProcessorBufferSize(),
                                    extractingRequest,
                                    columnsNames);
                            rowProcessor[index].setRegisterChunk(dispatcher::registerChunk);
                            rowProcessor[index].setFinishChunk(dispatcher::finishChunk);
                            rowProcessor[index].start();
                        }

                        // The fetch size may be changed only after the first fetch;
                        // onChangeFetchSize applies it at each report.
                        enableChangingFetchSize();
                        try {
                            do {
                                if (this.isStopping()) {
                                    setStopped(true);
                                    break;
                                }

                                final long rn = rowNum.incrementAndGet();
                                // At most every 5 seconds: retune the fetch size, log the rate and
                                // notify the controller.
                                if (System.currentTimeMillis() > reportTime + 5000) {
                                    final double seconds = (System.currentTimeMillis() - fetchingStartTime) / 1E3;
                                    onChangeFetchSize(rs);
                                    logWrapper.writeInfo("[%s]: %s: Processed %d of %d rows in %.3f sec. (%s), fetchSize = %d",
                                            getTaskName(),
                                            TASK_DESCRIPTION,
                                            rn, rowCount, seconds,
                                            getTextTimeDurations(Math.round(seconds)),
                                            rs.getFetchSize());
                                    reportTime = System.currentTimeMillis();
                                    notifyController();
                                }

                                StringBuilder sb = new StringBuilder(lineLength);
                                for (int columnNum = 1; columnNum <= dataColumnCount; ++columnNum) {
                                    Column column = extractingQuery.getColumns().get(columnNum - 1);

                                    String string;
                                    // A LOB column's cell holds the S3 path of the file written
                                    // for it, or an empty string or null as
                                    // createFileLargeObjectData returns.
                                    if (column.getColumnRule().isLob()) {
                                        string = createFileLargeObjectData(column, rs, columnNum);
                                    } else {
                                        string = rs.getString(columnNum);
                                    }

                                    // Null becomes the null replacement, unquoted; an empty string
                                    // goes unquoted through the transformer; anything else is
                                    // quoted. Example with delimiter '|': null, "" and x give
                                    // \N||"x'", where x' is the transformer output for x.
                                    if (Objects.isNull(string)) {
                                        sb.append(nullValueReplacement);
                                    } else if (string.isEmpty()) {
                                        column.getDataTransformer().append(sb, string);
                                    } else {
                                        sb.append('"');
                                        column.getDataTransformer().append(sb, string);
                                        sb.append('"');
                                    }
                                    if (columnNum != dataColumnCount) {
                                        sb.append(pipe);
                                    }
                                }
                                sb.append('\n');
                                rowBuffer.append(sb.toString());
                                // Round-robin by row number: with 4 processors, row 1 goes to
                                // processor 1, row 4 to processor 0.
                                rowBuffer.drainTo(rowProcessor[(int) (rn % rowProcessorCount)]);
                            } while (rs.next());

                            updateProcessingTime();
                            notifyController();
                        } finally {
                            // On stop each processor is stopped; otherwise each is handed an empty
                            // array after its last row. All are then joined, so processing has
                            // ended before the result set is closed.
                            try {
                                for (CharacterRowProcessor r : rowProcessor) {
                                    if (this.isStopped()) {
                                        r.stopProcessor();
                                    } else {
                                        r.put(new char[0]);
                                    }
                                }
                                for (CharacterRowProcessor r : rowProcessor) {
                                    r.join();
                                }
                            } catch (InterruptedException ex) {
                                logWrapper.writeError(ex);
                            }
                        }
                    } else if (this.isStopping()) {
                        setStopped(true);
                        return;
                    }

                    // Resume files are deleted only after a run that was not stopped.
                    if (!this.isStopped()) {
                        if (lobHelper != null) {
                            lobHelper.deleteFilesResume();
                        }
                    }
                } catch (Throwable throwable) {
                    isThrownException = true;
                    logWrapper.writeTrace("[%s]: The exception was caught. Cancellation of data extracting.\nThe error: %s",
                            getTaskName(),
                            throwable.toString());
                    throw throwable;
                } finally {
                    closeResultSet(rs, isThrownException);
                }

                // The outer finally also shuts down the dispatcher and then waits for it to end.
                if (dispatcher != null) {
                    dispatcher.shutdown();
                }

                final double seconds = (System.currentTimeMillis() - startTime) / 1E3;
                logWrapper.writeInfo("[%1$s]: %2$s: Fetching data from [%1$s] completed, processed %3$d rows in %4$.3f sec. (%5$s)",
                        getTaskName(),
                        TASK_DESCRIPTION,
                        rowNum.get(),
                        seconds,
                        getTextTimeDurations(Math.round(seconds)));
            } catch (SQLException ex) {
                logWrapper.writeInfo("[%1$s]: %2$s: Fetching data from [%1$s] failed with the error: %3$s\nQuery text:\n%4$s",
                        getTaskName(),
                        TASK_DESCRIPTION,
                        ex.getMessage(),
                        queryText);
                throw ex;
            }
        } finally {
            if (dispatcher != null) {
                dispatcher.shutdown();

                try {
                    dispatcher.join();
                } catch (InterruptedException e) {
                    logWrapper.writeError(e);
                }
            }
            if (lobHelper != null) {
                lobHelper.closeFilesResume();
            }
            updateProcessingTime();
            if (isStopped()) {
                logWrapper.writeInfo("[%s]: %s was stopped.", getTaskName(), TASK_DESCRIPTION);
            }
        }
    }

    /**
     * Acts only when the request, the vendor and the query all involve LOBs. It may hand off one
     * SubTaskLob per LOB column, each pointing to that column's folder under the target location.
     * In asynchronous mode with delegation enabled, a separate LOBExtractingTask is handed off;
     * otherwise an existing LOB snapshot is loaded, or a new one is created, filled with the LOB
     * count and columns, and saved.
     */
    private void processLargeObjectData(ExtractingQuery extractingQuery) {
        ExtractingRequest extractingRequest = this.getExtractingRequest();
        VendorExtractor vendorExtractor = this.getVendorExtractor();
        if (extractingRequest.isExtractLOBs() && vendorExtractor.isExtractingLOB() && extractingQuery.getLobCount() > 0) {
            lobCount = extractingQuery.getLobCount();
            if (isSubTaskLobDelegate()) {
                Consumer<Column> consumer = (column) -> {
                    SubTaskLob subTaskLob = new SubTaskLob(extractingRequest.getTargetLocation().getLocation(),
                            ExtractorUtils.getFolders(LOBUtils.getFolders(extractingRequest), LOBUtils.getFolder(column.getColumnIndex())));
                    acceptDelegate(subTaskLob);
                };
                LOBUtils.getColumns(vendorExtractor, extractingQuery.getColumns()).forEach(consumer);
            }

            lobHelper.setUniqueColumns(extractingQuery.getUniqueColumns());
            if (isLobExtractingTaskDelegate() && !lobHelper.isSynchronously()) {
                acceptDelegate(new LOBExtractingTask(getDataSource(), vendorExtractor, extractingRequest));
            } else {
                LOBSnapshot lobSnapshot = lobSnapshotTools.load();
                if (lobSnapshot == null) {
                    lobSnapshot = lobSnapshotTools.createSnapshot();
                    lobSnapshot.setLobCount(extractingQuery.getLobCount());
                    lobSnapshotTools.addColumns(vendorExtractor, lobSnapshot, extractingQuery.getColumns());
                    lobSnapshotTools.save(lobSnapshot);
                }
            }
        }
    }

    /**
     * Returns null when LOB extraction does not apply to the column, so the row gets the null
     * replacement. In asynchronous mode the column holds a boolean that says whether a LOB exists,
     * and false yields an empty cell. Otherwise the helper writes the file; a non-empty file name
     * adds the file size to fetchedBytes and returns bucket folder, LOB folders and file name
     * joined as one path.
     */
    private String createFileLargeObjectData(Column column, ResultSet rs, int columnIndex)
            throws SQLException, IOException {
        String result = null;
        if (getExtractingRequest().isExtractLOBs() && getVendorExtractor().isExtractingLOB()
                && !column.getColumnRule().isOff() && column.getColumnRule().isLob()) {
            boolean exist = false;
            if (!lobHelper.isSynchronously()) {
                exist = rs.getBoolean(columnIndex);
                if (!exist) {
                    return "";
                }
            }
            if (lobHelper.isSynchronously() || exist) {
                LOBProperty lobProperty = lobHelper.createFileLargeObjectData4CSV(column, rs, columnIndex);
                result = lobProperty.getFileName();
                if (!result.isEmpty()) {
                    fetchedBytes.addAndGet(lobProperty.getSize());
                    result = S3Tools.createBucketFolder(lobBucketFolder,
                            S3Tools.createBucketFolder(lobProperty.getFolders()),
                            lobProperty.getFileName());
                }
            }
        }
        return result;
    }

    /**
     * Progress line printed by the dispatcher: rows read against rowCount as a percentage.
     */
    @Override
    protected final void printLogForDispatcher(double durationsSeconds) {
        final long rn = rowNum.get();
        this.getLogWrapper().writeInfo("[%s]: %s: Processed %d of %d rows (%.1f%%) in %.3f sec. (%s)",
                getTaskName(),
                TASK_DESCRIPTION,
                rn,
                rowCount,
                100.0 * ((double) rn / rowCount),
                durationsSeconds,
                getTextTimeDurations(Math.round(durationsSeconds))
        );
    }
}
