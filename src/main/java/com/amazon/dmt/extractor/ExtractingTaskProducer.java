/*
 * Exports a table to a delimited file through a temporary external table on the source database,
 * then parses that file back into rows and hands them to a pool of row processors that build
 * chunks for the dispatcher. processData runs fetchData, which builds the query, drops and
 * re-creates the external table pointing at data.csv in the output folder, inserts the query
 * result into it and drops the table again. It then reads the file in 64 KiB blocks through a
 * byte-level state machine and sends each parsed row round robin to the processors, which report
 * chunks back through dispatcher callbacks. rowNum is an AtomicLong that parsing increments while
 * getProgress, getExtractingProgress and printLogForDispatcher read it, and parsingNotStarted
 * keeps getProgress at -1 until parsing begins. The export file is deleted before the export and
 * again after parsing.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.tomcat.jdbc.pool.DataSource;

public class ExtractingTaskProducer extends AbstractExtractingTask {
    private static final String TASK_DESCRIPTION = "Extracting by external table task";
    private final static byte LF = '\n';
    private final static byte CR = 13;
    final static byte BACK_SLASH = '\\';
    private final static byte DOUBLE_QUOTES = '\"';
    private final static byte ZERO = '\0';
    private final static byte PIPE = '|';
    private final static byte BLANK = ' ';

    private final static char CHAR_LF = LF;
    private final static byte CHAR_CR = CR;
    private final static byte CHAR_BACK_SLASH = BACK_SLASH;
    private final static byte CHAR_DOUBLE_QUOTES = DOUBLE_QUOTES;
    private final static byte CHAR_ZERO = ZERO;
    private final static byte CHAR_PIPE = PIPE;
    private final static byte CHAR_BLANK = BLANK;

    /**
     * Two bit flags make up the parser state: LINE_STARTED means a line is open, and CELL_STARTED
     * means the current cell already holds at least one byte. The three combinations below are the
     * only states fetchData assigns, so CELL_STARTED never appears without LINE_STARTED.
     */
    private final static byte LINE_STARTED = 1;
    private final static byte CELL_STARTED = 1 << 1;

    private final static byte LINE_UNKNOWN_CELL_UNKNOWN = 0;
    private final static byte LINE_STARTED_CELL_UNKNOWN = LINE_STARTED;
    private final static byte LINE_STARTED_CELL_STARTED = LINE_STARTED | CELL_STARTED;

    /**
     * Row count below which a single row processor is used instead of the configured number; also
     * the initial capacity of buffer.
     */
    private final static int FETCHED_COUNT = 1000;
    private final List<String> buffer = new ArrayList<>(FETCHED_COUNT);
    private final String pipe;
    /**
     * Number of rows handed to processRow so far, seeded from the saved progress; it also picks
     * the processor each row goes to.
     */
    private AtomicLong rowNum;
    /**
     * Stays -1 until fetchData reads the count from the built query; getProgress treats -1 as no
     * progress and 0 as complete.
     */
    private long rowCount = -1L;
    // Bytes count
    private long totalBytes = 0L;
    private AtomicLong fetchedBytes;
    /**
     * Stays true until the dispatcher has been started in fetchData, so getProgress reports -1
     * while the database export is still running.
     */
    private boolean parsingNotStarted = true;

    ExtractingTaskProducer(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest) {
        super(dataSource, vendorExtractor, extractingRequest);

        // A negative saved row number such as -1 is clamped to 0; a resumed task continues
        // counting from the saved value.
        long startProcessedRowNum = extractingRequest.getExtractingProgress().getProcessedRowNum() < 0
                ? 0L
                : extractingRequest.getExtractingProgress().getProcessedRowNum();
        rowNum = new AtomicLong(startProcessedRowNum);
        fetchedBytes = new AtomicLong(extractingRequest.getExtractingProgress().getFetchedBytes());
        String messagePrefix = "[" + this.getTaskName() + "]: " + TASK_DESCRIPTION + ": ";
        String delimiterChar = extractingRequest.getUploadParameters().getCopyParameters().getDelimiterChar();
        // A null or empty delimiter falls back to "|". The same string goes into the external
        // table command, the header line and the CSV transformer, while parsing uses only its
        // first character.
        pipe = delimiterChar == null || delimiterChar.isEmpty()
                ? new String(new char[] {PIPE})
                : delimiterChar;
    }

    /**
     * Logs the statement text before running it so a failing statement shows in the log; an
     * SQLException propagates to the caller.
     */
    private static void execute(Statement st, String query, LogWrapper logWrapper) throws SQLException {
        logWrapper.writeInfo("Trying to execute query: ");
        logWrapper.writeInfo(query);

        st.execute(query);
    }

    /**
     * Wraps each part in double quotes, and an empty schema yields only the quoted table: schema s
     * and table t give "s"."t", an empty schema gives "t". schema must not be null, since isEmpty
     * is called on it.
     */
    private static String getFullName(String schema, String table) {
        if (schema.isEmpty()) {
            return String.format("\"%s\"", table);
        } else {
            return String.format("\"%s\".\"%s\"", schema, table);
        }
    }

    @Override
    public String toString() {
        ExtractingRequest extractingRequest = getExtractingRequest();
        return "ExtractingTask{"
                + "\n"
                + extractingRequest.toString()
                + ",\n"
                + "outFolder=" + getFilesTools().getOutFolder()
                + ", sliceCount=" + extractingRequest.getSliceCount()
                + ", fileSize=" + extractingRequest.getFileSize()
                + ", compressMethod=" + extractingRequest.getCompressMethod()
                + "\n"
                + '}';
    }

    /**
     * One-line parameter summary logged at the start of fetchData; startRowNum is the saved value
     * and rowNum the current counter.
     */
    private String getTaskInfo() {
        ExtractingRequest extractingRequest = getExtractingRequest();
        return "ExtractingTaskInfo{"
                + "sourceDBName=" + extractingRequest.getSourceDBName()
                + ", sourceSchemaName=" + extractingRequest.getSourceSchemaName()
                + ", sourceTableName=" + extractingRequest.getSourceTableName()
                + ", targetSchemaName=" + extractingRequest.getTargetSchemaName()
                + ", targetTableName=" + extractingRequest.getTargetTableName()
                + ", fromName=" + extractingRequest.getFromName()
                + ", whereCondition=" + extractingRequest.getWhereCondition()
                + ", orderBy=" + extractingRequest.getOrderBy()
                + ", outFolder=" + getFilesTools().getOutFolder()
                + ", sliceCount=" + extractingRequest.getSliceCount()
                + ", fileSize=" + extractingRequest.getFileSize()
                + ", compressMethod=" + extractingRequest.getCompressMethod()
                + ", startRowNum=" + extractingRequest.getExtractingProgress().getProcessedRowNum()
                + ", rowNum=" + rowNum.get()
                + '}';
    }

    /**
     * Snapshot of the counters for saving progress; rowCount is still -1 while unknown, and
     * totalBytes and fetchedSize are passed on exactly as held in the fields.
     */
    public ExtractingProgress getExtractingProgress() {
        long processedRowNum = rowNum.get();
        long fetchedSize = fetchedBytes.get();
        ExtractingProgress extractingProgress = new ExtractingProgress(
                getProgress(),
                processedRowNum < 0 ? 0 : processedRowNum,
                rowCount,
                totalBytes,
                fetchedSize,
                getProcessingTime()
        );
        return extractingProgress;
    }

    @Override
    void processData() throws Exception {
        // All the work of the task, export and parsing, runs inside fetchData on the thread that
        // calls processData.
        fetchData();
    }

    @Override
    public double getProgress() {
        if (parsingNotStarted) {
            return -1;
        }

        long processedRowNum = rowNum.get();

        // Parsing and chunk writing each weigh half. For example, rowCount 1000, with 1000 rows
        // parsed and 500 written to chunks, gives (250 + 500) / 1000 = 0.75.
        double progressRows = (getDispatcher().getWrittenToChunkRows() / 2.0 + processedRowNum / 2.0);
        // Checked in order: an unknown count (-1) reports 0, an empty table reports 1 so it shows
        // as complete, and otherwise the weighted row ratio is returned.
        return rowCount == -1
                ? 0
                : rowCount == 0
                ? 1
                : processedRowNum < 0
                ? 0
                : progressRows / rowCount;
    }

    /**
     * The counter is incremented first, so with 3 processors and rowNum starting at 0 the rows go
     * to processors 1, 2, 0, 1 and so on. The row array is passed on as is; the parser allocates a
     * new one for each line and does not reuse it.
     */
    private void processRow(byte[][] row, ByteRowProcessor[] rowProcessor) {
        long rn = rowNum.incrementAndGet();
        rowProcessor[(int)(rn % rowProcessor.length)].put(row);
    }

    /**
     * Order matters here: the export must finish and the external table be dropped before the file
     * is read, and the dispatcher is started before any processor can emit a chunk and shut down
     * only after the processors are joined.
     */
    private void fetchData() throws SQLException, IOException, DmtExtractorException {
        LogWrapper logWrapper = getLogWrapper();
        logWrapper.writeInfo("[%s]: Extracting task: %s. Parameters: %s", this.getTaskName(), this.getState().toString(), getTaskInfo());
        // A stop requested before any database work marks the task stopped and returns before the
        // export file is touched.
        if (isStopping()) {
            logWrapper.writeInfo("[%s]: " + "The extracting task was stopped.", this.getTaskName());
            this.setStopped(true);
            return;
        }

        long startTime = System.currentTimeMillis();
        DataSource dataSource = this.getDataSource();
        ExtractingRequest extractingRequest = this.getExtractingRequest();
        VendorExtractor vendorExtractor = this.getVendorExtractor();
        ExtractingQuery extractingQuery = new QueryBuilder(dataSource, vendorExtractor, extractingRequest).build();
        // Save columns names
        setColumnsNames(extractingQuery.getTargetColumnNames());
        // The default null marker is the two characters backslash and N. The same value goes to
        // the external table's NULLVALUE and to the column transformer, so writer and parser
        // agree.
        String nullValueReplacement = extractingRequest.getNullValueReplacement() == null || extractingRequest.getNullValueReplacement().isEmpty()
                ? "\\N"
                : extractingRequest.getNullValueReplacement();

        File outFolder = new File(getFilesTools().getOutFolder());
        File extCsvAgentFile = outFolder.toPath().resolve("data.csv").toFile();
        // Removes a file left by an earlier run so the external table writes a fresh one; the
        // result of delete is ignored.
        extCsvAgentFile.delete();

        try (Connection connection = dataSource.getConnection()) {
            // Second stop check, made after a connection is acquired and before any session
            // command runs.
            if (isStopping()) {
                setStopped(true);
                return;
            }

            QueryBuilder.setAutoCommit(connection, vendorExtractor.getConnectionAutoCommit());

            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getContextCommandText());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getTimeZoneCommandText());
            QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getNlsDateLanguageCommandText());

            // Must be set before parsing, because it decides the processor count and is the
            // divisor for progress.
            rowCount = extractingQuery.getRowCount();

            createInformationFile();

            String queryText = extractingQuery.getQueryText();
            extractingQuery.getApproximateLineWidth();

            try (Statement st = connection.createStatement()) {
                long startExternalTime = System.currentTimeMillis();
                // Named after the subtask id so that different subtasks use distinct temporary
                // tables in the temp schema.
                String externalTableName = getFullName(extractingRequest.getSourceTempSchemaName(), "tmp_" + extractingRequest.getSubTaskId());
                String query = String.format("DROP TABLE %s IF EXISTS", externalTableName);

                // Drops a possibly left-over table. A failure here is only logged at debug level,
                // so creation is still attempted.
                try {
                    execute(st, query, logWrapper);
                } catch (SQLException ignore) {
                    logWrapper.writeDebug("Ignoring the following error: %s", ignore.getMessage());
                }

                try {
                    // The external table takes the source table's column definitions and writes to
                    // the local file named in dataobject, using pipe as delimiter, backslash as
                    // escape and the chosen null marker. The parser below depends on this
                    // backslash escaping.
                    String extTableCommandTemplate = "CREATE EXTERNAL TABLE %s \n"
                            + "SAMEAS %s\n"
                            + "USING\n"
                            + "(\n"
                            + "      REMOTESOURCE 'JDBC'\n"
                            + "      dataobject('%s')\n"
                            + "      DELIMITER '" + pipe + "'\n"
                            + "      ESCAPECHAR '\\'\n"
                            + "      NULLVALUE '%s'\n"
                            + ")";
                    String sourceTableName = getFullName(extractingRequest.getSourceSchemaName(), extractingRequest.getSourceTableName());
                    query = String.format(extTableCommandTemplate, externalTableName, sourceTableName, extCsvAgentFile.toString(), nullValueReplacement);
                    execute(st, query, logWrapper);

                    // Inserting the result of the built query into the external table is what
                    // fills data.csv with the selected rows.
                    query = String.format("insert into %s \n%s", externalTableName, queryText);
                    execute(st, query, logWrapper);
                } finally {
                    // The table is dropped whether or not creation or insert succeeded; unlike the
                    // first drop, an error here is not caught.
                    query = String.format("DROP TABLE %s IF EXISTS", externalTableName);
                    execute(st, query, logWrapper);
                }

                long finishExternalTime = System.currentTimeMillis();
                double extTime = (finishExternalTime - startExternalTime) / 1e3;
                logWrapper.writeInfo("ExternalTable is created in %.3f sec", extTime);
            }
        }

        try {
            // Диспетчер получает готовые чанки от обработчиков строк
            AbstractExtractingTask.Dispatcher dispatcher = getDispatcher();
            // Started before the processors so that their registerChunk and finishChunk callbacks
            // reach a running dispatcher.
            dispatcher.start();
            parsingNotStarted = false;
            long start = System.currentTimeMillis();
            long readBytesFromDisk = 0L;
            int columnCount = extractingQuery.getColumns().size();
            try {
                // 64 KiB per read; also the size passed to ByteRowBuffer.
                int blockSize = 65536;
                // A missing or unreadable export file raises an IOException. It is logged and
                // rethrown below, and the dispatcher is still shut down and the file deleted.
                try (FileChannel in = new FileInputStream(extCsvAgentFile).getChannel()) {
                    byte[] byteIn = new byte[blockSize];
                    ByteBuffer byteBufIn = ByteBuffer.allocateDirect(blockSize);
                    ByteRowBuffer cellBuffer = new ByteRowBuffer(logWrapper, blockSize);
                    // Any rowCount below 1000, including the unknown value -1, uses a single
                    // processor.
                    int rowProcessorCount = rowCount < FETCHED_COUNT
                            ? 1
                            : extractingRequest.getRowProcessorCount();
                    // Header line of column names joined by the delimiter and ended by LF: id and
                    // name with "|" give id|name followed by a newline.
                    String columnsNames = getColumnsNames().stream().collect(Collectors.joining(pipe, "", String.valueOf(CHAR_LF)));
                    ByteRowProcessor[] rowProcessor = new ByteRowProcessor[rowProcessorCount];
                    try {
                    for (int index = 0; index < rowProcessorCount; index++) {
                        rowProcessor[index] = new ByteRowProcessor(
                                logWrapper,
                                index,
                                rowProcessorCount,
                                extractingRequest.getSliceCount(),
                                extractingRequest.getRowProcessorBufferSize(),
                                extractingRequest,
                                columnsNames,
                                new CsvColumnTransformer(extractingQuery.getColumns(), nullValueReplacement, pipe)
                        );
                        // Every processor reports its chunks to the same dispatcher through these
                        // callbacks.
                        rowProcessor[index].setRegisterChunk((byteBuffer) -> dispatcher.registerChunk(byteBuffer));
                        rowProcessor[index].setFinishChunk((compressMethod, byteBuffer) -> dispatcher.finishChunk(compressMethod, byteBuffer));
                        rowProcessor[index].start();
                    }
                    // Tracks whether the cell so far ends in an unpaired backslash. Two
                    // backslashes in a row cancel out, so two backslashes followed by the
                    // delimiter still end the cell.
                    boolean previousCharIsBackSlash = false;
                    // Only the first character of pipe, narrowed to a byte, is compared against
                    // the input.
                    byte delimiter = (byte) pipe.charAt(0);
                    // Состояние конечного автомата
                    int parsingState = LINE_UNKNOWN_CELL_UNKNOWN;
                    // Строка - массив ячеек, а ячейка - массив байт
                    byte[][] row = null;
                    // Index of the next cell to fill. Each store increments it, so a line with
                    // more fields than columnCount raises ArrayIndexOutOfBoundsException, and a
                    // line with fewer fields leaves the trailing entries null.
                    int cellNumber = -1;
                    // Читаем из канала в буфер блоками по blockSize
                    while (in.read(byteBufIn) > 0) {
                        // flip sets the limit to the bytes just read so they can be copied into
                        // byteIn; the clear after processing readies the buffer for the next read.
                        byteBufIn.flip();
                        // Грубо говоря, количество прочитанных байт
                        int readBytes = byteBufIn.limit();
                        // Получаем буфер целиком
                        byteBufIn.get(byteIn, 0, readBytes);
                        if (readBytes > 0) {
                            readBytesFromDisk += readBytes;
                            // Читаем массив и по байтно его обрабатываем
                            for (int j = 0; j < readBytes; j++) {
                                // Each byte is classified by the current state: no line open, line
                                // open at the start of a cell, or inside a cell. A line may span
                                // two read blocks, because the state, row, cellNumber and
                                // cellBuffer persist across reads.
                                byte b = byteIn[j];
                                // Если мы вне строки
                                if ((parsingState & LINE_STARTED) == 0) {
                                    // Создаем массив строки (ячеек)
                                    row = new byte[columnCount][];
                                    // The row is filled with nulls, so cells a short line never
                                    // reaches stay null for the processor.
                                    int ind = 0;
                                    while (ind < columnCount) {
                                        row[ind++] = null;
                                    }
                                    cellNumber = 0;
                                    cellBuffer.clear();
                                    // Splitting is on the delimiter byte. A row that starts with it
                                    // gets an empty first cell.
                                    if (b == delimiter) {
                                        // Признак начала строки становится 1
                                        parsingState = LINE_STARTED_CELL_UNKNOWN;
                                        // Сохраняем ячейку
                                        row[cellNumber++] = cellBuffer.getValueAndReset();
                                    } else if (b == CHAR_LF) {
                                        // Сохраняем ячейку
                                        row[cellNumber++] = cellBuffer.getValueAndReset();
                                        // An empty line is still emitted as a row, with the first
                                        // cell taken from the empty buffer and the others null.
                                        processRow(row, rowProcessor);
                                        // Признак начала строки становится 0
                                        parsingState = LINE_UNKNOWN_CELL_UNKNOWN;
                                        row = null;
                                    } else {
                                        // This is the first byte of the cell, so the backslash
                                        // flag is set rather than toggled.
                                        previousCharIsBackSlash = b == CHAR_BACK_SLASH;
                                        cellBuffer.append(b);
                                        // Признак начала строки становится 1
                                        parsingState = LINE_STARTED_CELL_STARTED;
                                    }
                                } else if ((parsingState & CELL_STARTED) == 0) {
                                    // Читаем первую часть ячейки
                                    if (b == delimiter) {
                                        // Сохраняем ячейку
                                        row[cellNumber++] = cellBuffer.getValueAndReset();
                                    } else if (b == CHAR_LF) {
                                        // Сохраняем ячейку
                                        row[cellNumber++] = cellBuffer.getValueAndReset();
                                        // A cell just ended, so a delimiter here stores an empty
                                        // cell for consecutive delimiters, and an LF stores an
                                        // empty last cell and closes the line.
                                        processRow(row, rowProcessor);
                                        // Признак начала строки становится 0
                                        parsingState = LINE_UNKNOWN_CELL_UNKNOWN;
                                        row = null;
                                    } else {
                                        // The flag is false on entering this state, since only an
                                        // unescaped delimiter leads here, so toggling on a
                                        // backslash starts a fresh escape.
                                        if (b == CHAR_BACK_SLASH) {
                                            previousCharIsBackSlash = !previousCharIsBackSlash;
                                        } else {
                                            previousCharIsBackSlash = false;
                                        }
                                        cellBuffer.append(b);
                                        // Признак начала строки становится 1
                                        parsingState = LINE_STARTED_CELL_STARTED;
                                    }
                                } else {
                                    // Читаем остаток ячейки
                                    if (b == delimiter) {
                                        // A delimiter after an unpaired backslash stays in the
                                        // cell together with the backslash: bytes a, backslash,
                                        // delimiter, b form one cell of four bytes. The escape is
                                        // not removed here.
                                        if (previousCharIsBackSlash) {
                                            previousCharIsBackSlash = false;
                                            cellBuffer.append(b);
                                        } else {
                                            // Сохраняем ячейку
                                            row[cellNumber++] = cellBuffer.getValueAndReset();
                                            // Признак начала строки становится 1
                                            parsingState = LINE_STARTED_CELL_UNKNOWN;
                                        }
                                    } else if (b == CHAR_LF) {
                                        // An escaped LF likewise stays inside the value, so text
                                        // spanning several lines remains one cell instead of
                                        // ending the row.
                                        if (previousCharIsBackSlash) {
                                            previousCharIsBackSlash = false;
                                            cellBuffer.append(b);
                                        } else {
                                            // Сохраняем ячейку
                                            row[cellNumber++] = cellBuffer.getValueAndReset();
                                            processRow(row, rowProcessor);
                                            // Признак начала строки становится 0
                                            parsingState = LINE_UNKNOWN_CELL_UNKNOWN;
                                            row = null;
                                        }
                                    } else {
                                        // Toggling makes a pair of backslashes an escaped
                                        // backslash, so a delimiter right after the pair is not
                                        // escaped.
                                        if (b == CHAR_BACK_SLASH) {
                                            previousCharIsBackSlash = !previousCharIsBackSlash;
                                        } else {
                                            previousCharIsBackSlash = false;
                                        }
                                        cellBuffer.append(b);
                                    }
                                }
                            }
                            // Очищаем буфер для следующей порции
                            byteBufIn.clear();
                        } else {
                            logWrapper.writeTrace("------ Read nothing ----------");
                        }
                    }
                    // A last line without a trailing LF is still emitted; row is non-null only
                    // while a line is open.
                    if (row != null) {
                        // Сохраняем ячейку
                        row[cellNumber++] = cellBuffer.getValueAndReset();
                        processRow(row, rowProcessor);
                        row = null;
                    }
                    // Reached only when the whole file has been read without error.
                    updateProcessingTime();
                    notifyController();
                    } finally {
                    try {
                        // Runs even when parsing failed, and a null entry means construction
                        // stopped before that index. The empty row is the end marker, and join
                        // waits until that processor has handed all its chunks to the dispatcher.
                        for (ByteRowProcessor r : rowProcessor) {
                            if (r == null) {
                                continue;
                            }
                            r.put(new byte[0][]);
                            r.join();
                        }
                    } catch (InterruptedException e) {
                        // An interruption is logged and not rethrown; it leaves the loop, so the
                        // processors after it get no end marker and are not joined.
                        logWrapper.writeError(e);
                    }
                    }
                }
            } catch (IOException e) {
                // Logged here and rethrown so the outer handler logs the failure as well.
                logWrapper.writeError(e);
                throw e;
            } finally {
                // The dispatcher is shut down and joined only after the processors, and the export
                // file is deleted on every path out of parsing.
                if (dispatcher != null) {
                    dispatcher.shutdown();
                    try {
                        dispatcher.join();
                    } catch (InterruptedException e) {
                        logWrapper.writeError(e);
                    }
                }

                extCsvAgentFile.delete();
            }

            long end = System.currentTimeMillis();
            long rn = rowNum.get();
            long elapsedTime = end - start;
            // RowCount here is the rowNum counter, which includes any starting value taken from
            // saved progress.
            logWrapper.writeInfo("Splitting file to chunks finished in %.3f sec (%s). RowCount = %d, Read bytes = %d", elapsedTime / 1e3,
                    getTextTimeDurations(Math.round(elapsedTime / 1e3)), rn, readBytesFromDisk);

            double seconds = (System.currentTimeMillis() - startTime) / 1e3;
            logWrapper.writeInfo("[%1$s]: %2$s: Fetching data from [%1$s] completed, processed %3$d rows in %4$.3f sec. (%5$s)",
                    this.getTaskName(),
                    TASK_DESCRIPTION,
                    rn,
                    seconds,
                    getTextTimeDurations(Math.round(seconds)));
        } catch (Exception e) {
            // Any failure, including SQL and IO errors, is logged with its message and rethrown
            // unchanged.
            logWrapper.writeInfo("[%1$s]: " + TASK_DESCRIPTION + ": Fetching data from [%1$s] failed with the error: %2$s",
                this.getTaskName(), e.getMessage());
            throw e;
        } finally {
            // The processing time is updated on every exit path, whether parsing succeeded, failed
            // or the task was stopped.
            updateProcessingTime();
            if (isStopped()) {
                logWrapper.writeInfo("[%s]: " + "The extracting task was stopped.", this.getTaskName());
            }
        }
    }

    @Override
    protected final void printLogForDispatcher(double durationsSeconds) {
        // The percentage is relative to rowCount: 250 of 1000 rows prints 25.0%.
        long rn = rowNum.get();
        getLogWrapper().writeInfo("[%s]: %s: Processed %d of %d rows (%.1f%%) in %.3f sec. (%s)",
            getTaskName(),
            TASK_DESCRIPTION,
            rn,
            rowCount,
            100 * ((double) rn / rowCount),
            durationsSeconds,
            getTextTimeDurations(Math.round(durationsSeconds)));
    }
}
