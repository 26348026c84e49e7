/*
 * Exports one table query to delimited text files, splitting them into chunk files and grouping
 * chunks into numbered units, while recording snapshots so a stopped or failed run can resume.
 * fetchData drives the work: loadSnapshot picks the resume point, the query is built from that
 * key, and each row is formatted and written to the current chunk file. Every 1000 written rows,
 * processingData checks the file size and may roll over to a new chunk through closeFileZip,
 * incrementChunk and initializations. Finished units get a manifest and a COPY statement and may
 * be handed to delegates. When the result set carries an extra order-by key column, rows sharing a
 * key are buffered so they are written together.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.DmtObjectMapper;
import com.amazon.dmt.extractor.enums.CompressMethod;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.pool.DataSource;

public class ExtractingTaskV2 extends BaseExtractingTask {
  private static final String TASK_DESCRIPTION = "Extracting task";
  /**
   * Row batch size: the file-size check runs after this many written rows, and it is also the
   * capacity of the equal-key buffer.
   */
  private static final int FETCHED_COUNT = 1000;

  private final String[] folders;
  private final FilesTools filesTools;
  private final SnapshotTools snapshotTools;
  private final LOBHelper lobHelper;
  private final LOBSnapshotTools lobSnapshotTools;
  private final String lobBucketFolder;

  /**
   * Holds formatted rows that share one order-by key in dense-rank mode, so they reach the file in
   * one write; writeDataFromBuffer empties it.
   */
  private final List<String> buffer = new ArrayList<>(FETCHED_COUNT);
  /**
   * Column delimiter, taken from the copy parameters and falling back to a single '|' when that is
   * null or empty.
   */
  private final String pipe;

  /**
   * Rows processed so far; it is seeded from the request's progress or from a snapshot recovery
   * point, and incremented once per fetched row.
   */
  private AtomicLong rowNum;
  /**
   * -1 means the total row count is not known yet; fetchData sets it from the query before
   * fetching.
   */
  private long rowCount = -1L;
  private long lobCount = -1;
  private long totalBytes = 0L;
  private AtomicLong fetchedBytes;

  /**
   * One-based number of the unit that the current chunk belongs to, derived from chunk by
   * incrementChunk.
   */
  private int units;
  /**
   * Zero-based index of the current chunk file; file names and snapshot entries use chunk + 1.
   */
  private int chunk;

  private Snapshot snapshot;
  private SnapshotUnit snapshotUnit;
  /**
   * True when the result set has one more column than the data columns, holding the order-by key.
   */
  private boolean denseRank;
  /**
   * The previous and current rows' order-by keys in dense-rank mode; 0 is treated as 'no previous
   * row'.
   */
  private long oldOrderByKey;
  private long newOrderByKey;

  private List<String> columnsNames;

  private Path outDirPath = null;
  private Path filePathZip = null;
  private BufferedWriter bwFileZip = null;
  private OutputStream osFileZip = null;
  /**
   * First and last order-by keys written to the open chunk file, stored in its snapshot entry when
   * it is closed.
   */
  private Long orderByKeyBegin;
  private Long orderByKeyFinish;
  /**
   * Row number of the first row in the open chunk file, and how many rows it holds.
   */
  private long rowBeginWrite;
  private long rowCountWrite;

  /*
   * Constructors
   */

  ExtractingTaskV2(
      DataSource dataSource,
      VendorExtractor vendorExtractor,
      ExtractingRequest extractingRequest) {

    super(dataSource, vendorExtractor, extractingRequest);
    // A negative processed-row number in the request is clamped to 0, so counting starts from the
    // first row.
    long startProcessedRowNum =
        extractingRequest.getExtractingProgress().getProcessedRowNum() < 0 ? 0
            : extractingRequest.getExtractingProgress().getProcessedRowNum();
    rowNum = new AtomicLong(startProcessedRowNum);
    fetchedBytes = new AtomicLong(extractingRequest.getExtractingProgress().getFetchedBytes());
    String messagePrefix = "[" + this.getTaskName() + "]: " + TASK_DESCRIPTION + ": ";
    folders = ExtractorUtils.getFolders(extractingRequest);
    filesTools = new FilesTools(this.getLogWrapper(), extractingRequest.getTargetLocation()
        .getLocation(), folders);
    snapshotTools = new SnapshotTools(this.getLogWrapper(), messagePrefix, filesTools.getOutFolder());
    // The LOB helper, LOB snapshot tools and LOB bucket folder exist only when LOB extraction is
    // requested; later LOB code checks lobHelper against null.
    if (extractingRequest.isExtractLOBs()) {
      lobHelper = new LOBHelper(this.getLogWrapper(), messagePrefix, vendorExtractor, extractingRequest);
      lobSnapshotTools = new LOBSnapshotTools(this.getLogWrapper(), messagePrefix, lobHelper.getFilesTools());
      S3Endpoint s3Endpoint = extractingRequest.getUploadParameters().getS3Endpoint();
      lobBucketFolder = S3Tools.getFullBucketName(S3Tools.getLOBBucketName(s3Endpoint),
          S3Tools.getLOBBucketFolder(s3Endpoint));
    }
    else {
      lobHelper = null;
      lobSnapshotTools = null;
      lobBucketFolder = null;
    }
    String delimiterChar = extractingRequest.getUploadParameters()
        .getCopyParameters().getDelimiterChar();
    pipe = (delimiterChar == null || delimiterChar.isEmpty()) ? new String(new char[] {'|'}) : delimiterChar;
  }

  /*
   * Methods
   */

  @Override
  public String toString() {
    ExtractingRequest extractingRequest = getExtractingRequest();
    return "ExtractingTask{\n" + extractingRequest.toString() + ",\n" +
           "outFolder=" + filesTools.getOutFolder() + ", " +
           "sliceCount=" + extractingRequest.getSliceCount() + ", " +
           "fileSize=" + extractingRequest.getFileSize() + ", " +
           "compressMethod=" + extractingRequest.getCompressMethod() + "\n" +
           "}";
  }

  private String getTaskInfo() {
    ExtractingRequest extractingRequest = getExtractingRequest();
    return "ExtractingTaskInfo{" +
           "sourceDBName=" + extractingRequest.getSourceDBName() + ", " +
           "sourceSchemaName=" + extractingRequest.getSourceSchemaName() + ", " +
           "sourceTableName=" + extractingRequest.getSourceTableName() + ", " +
           "targetSchemaName=" + extractingRequest.getTargetSchemaName() + ", " +
           "targetTableName=" + extractingRequest.getTargetTableName() + ", " +
           "fromName=" + extractingRequest.getFromName() + ", " +
           "whereCondition=" + extractingRequest.getWhereCondition() + ", " +
           "orderBy=" + extractingRequest.getOrderBy() + ", " +
           "outFolder=" + filesTools.getOutFolder() + ", " +
           "startFetchSize=" + FetchSizeBalancer.getStartFetchSize() + ", " +
           "sliceCount=" + extractingRequest.getSliceCount() + ", " +
           "fileSize=" + extractingRequest.getFileSize() + ", " +
           "compressMethod=" + extractingRequest.getCompressMethod() + ", " +
           "startRowNum=" + extractingRequest.getExtractingProgress().getProcessedRowNum() + ", " +
           "rowNum=" + rowNum.get() +
           "}";
  }

  /**
   * Builds a progress record from the live counters; a negative row number is reported as 0.
   */
  public ExtractingProgress getExtractingProgress() {
    long processedRowNum = rowNum.get();
    long fetchedSize = fetchedBytes.get();
    ExtractingProgress extractingProgress =
        new ExtractingProgress(getProgress(), processedRowNum < 0 ? 0 : processedRowNum, rowCount,
            totalBytes,
            fetchedSize, getProcessingTime());
    return extractingProgress;
  }

  public long getLobCount() {
    return lobCount;
  }

  @Override
  void processData() throws Exception {
    fetchData();
  }

  /**
   * Returns the progress of the data fetching.
   *
   * @return Progress value, from 0.0 before starting data fetching to 1.0 after finishing
   */
  @Override
  public double getProgress() {
    long processedRowNum = rowNum.get();
    return ((rowCount == -1L) ? 0.0 :
            (rowCount == 0L) ? 1.0 :
                (processedRowNum < 0) ? 0.0 :
                    1.0 * processedRowNum / rowCount);
  }

  /**
   * Runs the extraction from snapshot loading to the last file close; it checks for a stop request
   * at each stage, and the outer finally always closes the open chunk writer and the LOB resume
   * files.
   */
  private void fetchData() throws SQLException, IOException, DmtExtractorException {
    LogWrapper logWrapper = this.getLogWrapper();

    logWrapper.writeInfo("[%s]: %s: %s. Parameters: %s", this.getTaskName(), TASK_DESCRIPTION, this.getState().toString(), getTaskInfo());
    if (this.isStopping()) {
      logWrapper.writeInfo("[%s]: The extracting task was stopped.", this.getTaskName());
      this.setStopped(true);
      return;
    }

    // The returned key is the order-by key to restart from, or 0 when there is no recovery point.
    long startSortKey = loadSnapshot();
    if (snapshot.isFinished()) {
      logWrapper.writeInfo("[%s]: The extracting task was completed.", this.getTaskName());
      return;
    }

    DataSource dataSource = this.getDataSource();
    ExtractingRequest extractingRequest = this.getExtractingRequest();
    VendorExtractor vendorExtractor = this.getVendorExtractor();

    ExtractingQuery extractingQuery =
        new QueryBuilder(dataSource, vendorExtractor, extractingRequest)
            .build(startSortKey);
    // LOB setup must run before the connection is opened, because it may hand a separate LOB task
    // to a delegate or create the LOB snapshot.
    processLargeObjectData(extractingQuery);

    try (Connection connection = dataSource.getConnection()) {
      if (this.isStopping()) {
        this.setStopped(true);
        return;
      }
      QueryBuilder.setAutoCommit(connection, vendorExtractor.getConnectionAutoCommit());
      QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getContextCommandText());
      QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getTimeZoneCommandText());
      QueryBuilder.executeQueryContextCommand(logWrapper, connection, extractingQuery.getNlsDateLanguageCommandText());

      // The row count is stored in the snapshot as well, so a resumed run keeps it.
      rowCount = extractingQuery.getRowCount();
      snapshot.setRowCount(rowCount);

      createInformationFile();

      String queryText = extractingQuery.getQueryText();
      int lineLength = extractingQuery.getApproximateLineWidth();
      try (PreparedStatement statement = prepareStatement(connection, queryText)) {
        if (this.isStopping()) {
          this.setStopped(true);
          return;
        }
        String nullValueReplacement = extractingRequest.getUploadParameters().getCopyParameters()
            .getNullValueReplacement();
        if (Objects.isNull(nullValueReplacement) || nullValueReplacement.isEmpty()) {
          // Null columns are written as \N unless the copy parameters name another replacement.
          nullValueReplacement = "\\N";
        }
        long startTime = System.currentTimeMillis();
        long reportTime = 0;
        logWrapper.writeInfo("[%s]: %s: Execute query...\n%s", this.getTaskName(), TASK_DESCRIPTION, queryText);
        statement.setFetchSize(getFetchSize());
        long fetchingStartTime = System.currentTimeMillis();
        ResultSet rs = statement.executeQuery();

        // Tells closeResultSet whether the block below exited through an exception.
        boolean thrown4rs = false;
        try {
          if (this.isStopping()) {
            this.setStopped(true);
            return;
          }
          logWrapper.writeInfo("[%s]: %s: Ready to processing...", this.getTaskName(), TASK_DESCRIPTION);
          int dataColumnCount = extractingQuery.getColumns().size();
          // An extra result-set column beyond the data columns is the order-by key read below,
          // which turns on the equal-key buffering.
          denseRank = dataColumnCount != rs.getMetaData().getColumnCount();
          if (denseRank && lobHelper != null) {
            lobHelper.setProcessFilesResume();
          }
          columnsNames = createColumnsNames(rs, dataColumnCount);
          int fetched = 0;
          String prevRecord = null;

          if (rs.next() && !this.isStopping()) {
            // The counter is raised for initializations so the first file's rowBeginWrite is the
            // one-based number of the first row, then lowered so the loop's own increment counts
            // that row.
            rowNum.incrementAndGet();
            initializations();
            rowNum.decrementAndGet();
            enableChangingFetchSize();
            do {
              if (this.isStopping()) {
                this.setStopped(true);
                break;
              }
              // The size check runs at the top of the loop, before the next row is written, so a
              // rollover never splits the row being built.
              if (fetched >= FETCHED_COUNT) {
                fetched = 0;
                processingData();
              }
              long currentRowNum = rowNum.incrementAndGet();
              updateProcessingTime();
              // About every 5 seconds the fetch size may be adjusted, progress is logged and the
              // controller is notified.
              if (System.currentTimeMillis() > reportTime + 5000) {
                double seconds = (System.currentTimeMillis() - fetchingStartTime) / 1000.0;
                onChangeFetchSize(rs);
                logWrapper.writeInfo(
                        "[%s]: %s: Processed %d of %d rows in %.3f sec. (%s), fetchSize = %d",
                        this.getTaskName(), TASK_DESCRIPTION,
                        currentRowNum, rowCount, seconds, getTextTimeDurations(Math.round(seconds)), rs.getFetchSize());
                reportTime = System.currentTimeMillis();
                notifyController();
              }
              StringBuilder sb = new StringBuilder(lineLength);
              for (int columnNum = 1; columnNum <= dataColumnCount; columnNum++) {
                Column column = extractingQuery.getColumns().get(columnNum - 1);
                String value;
                if (column.getColumnRule().isLob()) {
                  value = createFileLargeObjectData(column, rs, columnNum);
                }
                else {
                  value = rs.getString(columnNum);
                }
                // Null becomes the replacement text unquoted, an empty string is written without
                // quotes, and any other value is wrapped in double quotes after the column's
                // transformer runs.
                if (Objects.isNull(value)) {
                  sb.append(nullValueReplacement);
                }
                else if (value.isEmpty()) {
                  column.getDataTransformer().append(sb, value);
                }
                else {
                  sb.append('"');
                  column.getDataTransformer().append(sb, value);
                  sb.append('"');
                }
                if (columnNum != dataColumnCount) {
                  sb.append(pipe);
                }
              }
              sb.append('\n');

              // Fetched bytes count the UTF-8 size of the formatted line, before any compression.
              fetchedBytes.addAndGet(sb.toString().getBytes(StandardCharsets.UTF_8).length);

              if (!denseRank) {
                bwFileZip.write(sb.toString());
                rowCountWrite++;
                fetched++;
              }
              else {
                // Dense-rank writing lags one row behind: the previous row is written only once
                // the current row's key shows whether the key group has ended.
                oldOrderByKey = newOrderByKey;
                if (oldOrderByKey != 0l) {
                  orderByKeyFinish = oldOrderByKey;
                  if (orderByKeyBegin == null) {
                    orderByKeyBegin = oldOrderByKey;
                  }
                }
                newOrderByKey = rs.getLong(dataColumnCount + 1);
                // With no previous key, the first row is only remembered.
                if (oldOrderByKey == 0l) {
                  prevRecord = sb.toString();
                  continue;
                }
                // Same key: the previous row joins the buffer; when the buffer reaches 1000 rows
                // it is flushed with no trailing row so it cannot grow without limit.
                if (oldOrderByKey == newOrderByKey) {
                  buffer.add(prevRecord);
                  if (buffer.size() < FETCHED_COUNT) {
                    prevRecord = sb.toString();
                    continue;
                  }
                  else {
                    prevRecord = null;
                  }
                }
                // The key changed or the buffer is full, so the buffered group and the pending row
                // are written and counted toward the file and the batch.
                int count = writeDataFromBuffer(prevRecord);
                rowCountWrite += count;
                fetched += count;
                prevRecord = sb.toString();
              }
            }
            while (rs.next());

            updateProcessingTime();
            notifyController();
          }
          else if (this.isStopping()) {
            this.setStopped(true);
            return;
          }

          if (!this.isStopped()) {
            // A null path means no chunk file is open, which happens when the query returned no
            // rows.
            if (filePathZip != null) {
              if (denseRank) {
                // The last key is taken from the current row, and the rows still held are flushed
                // before the final file is closed.
                orderByKeyFinish = newOrderByKey;
                rowCountWrite += writeDataFromBuffer(prevRecord);
              }
              closeFileZip();
            }
            // The recovery point is cleared and the snapshot marked finished, so a later run
            // returns at once from fetchData.
            snapshot.setRecoveryUnit(null);
            snapshot.setFinished(true);
            if (!denseRank) {
              saveSnapshot(true, units);
            }
            else {
              // incrementChunk reports whether the closing chunk filled a unit; if so, units
              // already points to the next unit and the finished one is units - 1.
              boolean nextUnit = incrementChunk();
              saveSnapshot(true, nextUnit ? units - 1 : units);
            }
            if (lobHelper != null) {
              lobHelper.deleteFilesResume();
            }
          }
        }
        catch (Throwable throwable) {
          // The flag is set before rethrowing, so the finally block can close the result set in
          // its error mode.
          thrown4rs = true;
          logWrapper.writeTrace("[%s]: The exception was caught. Cancellation of data extracting.\n" +
            "The error: %s", this.getTaskName(), throwable.toString());
          throw throwable;
        }
        finally {
          closeResultSet(rs, thrown4rs);
        }
        double seconds = (System.currentTimeMillis() - startTime) / 1000.0;
        logWrapper.writeInfo(
                "[%1$s]: %2$s: Fetching data from [%1$s] completed, processed %3$d rows in %4$.3f sec. (%5$s)",
                this.getTaskName(), TASK_DESCRIPTION, rowNum.get(), seconds, getTextTimeDurations(Math.round(seconds)));
      }
      catch (SQLException e) {
        logWrapper.writeInfo("[%1$s]: %2$s: Fetching data from [%1$s] failed with the error: %3$s\nQuery text:\n%4$s",
                this.getTaskName(), TASK_DESCRIPTION, e.getMessage(), queryText);
        throw e;
      }
    }
    finally {
      closeFiles();
      if (lobHelper != null) {
        lobHelper.closeFilesResume();
      }
      updateProcessingTime();
      if (this.isStopped()) {
        logWrapper.writeInfo("[%s]: The extracting task was stopped.", this.getTaskName());
      }
    }
  }

  /**
   * Builds the quoted, lowercase header names: a column mapping rule whose source name matches
   * case-insensitively supplies the target name, and the first delimiter character in a name is
   * escaped with a backslash.
   */
  private List<String> createColumnsNames(ResultSet rs, int columnCount) throws SQLException {
    List<String> result = new ArrayList<>(columnCount);
    Function<String, String> getColumnName = (sourceName) -> {
      ColumnMappingRule[] columnMappingRules = getExtractingRequest().getSubTask().getColumnMappingRules();
      // With no mapping rules, or no match, the source column name is kept.
      if (columnMappingRules != null && columnMappingRules.length > 0) {
        String targetName = Stream.of(columnMappingRules)
            .filter(columnMappingRule -> columnMappingRule.getSourceName().equalsIgnoreCase(sourceName))
            .map(columnMappingRule -> columnMappingRule.getTargetName())
            .findFirst()
            .orElse(sourceName);
        return targetName;
      }
      else {
        return sourceName;
      }
    };
    for (int columnNum = 1; columnNum <= columnCount; columnNum++) {
      String columnName = getColumnName.apply(rs.getMetaData().getColumnName(columnNum));
      final DataTransformer dataTransformer =
          CharacterDataTransformer
              .getDefaultBuilder()
              .rule(pipe.charAt(0), String.valueOf('\\') + pipe.charAt(0))
              .build();
      // Example: with delimiter '|', column A|B becomes "a\|b" including the quotes.
      result.add(String.join("", String.valueOf('"'),
          dataTransformer.apply(columnName).toLowerCase(), String.valueOf('"')));
    }
    return result;
  }

  private void createInformationFile() throws IOException {
    ExtractingRequest extractingRequest = getExtractingRequest();

    // Ensures the task's output directory exists before the JSON file is written into it.
    filesTools.getPathDirectory(true, "");
    String nameFile = getName4InformationFile();
    Path path = filesTools.getPathFile(nameFile);
    ObjectMapper mapper = DmtObjectMapper.createDefaultMapper();
    // Writes the sub-task as JSON to <subTaskId>.json in the output folder.
    Files.write(path, mapper.writeValueAsBytes(extractingRequest.getSubTask()));
    if (isSubTaskObjectDelegate()) {
      acceptDelegate(new SubTaskObject(extractingRequest.getTargetLocation().getLocation(), folders,
          new String[] {nameFile}));
    }
  }

  /**
   * Prepares LOB extraction only when the request, the vendor and the query all have LOB columns;
   * it records the LOB count, may hand per-column LOB sub-tasks to a delegate, and then either
   * delegates a separate LOB task or makes sure a LOB snapshot exists.
   */
  private void processLargeObjectData(ExtractingQuery extractingQuery) {
    ExtractingRequest extractingRequest = getExtractingRequest();
    VendorExtractor vendorExtractor = getVendorExtractor();
    if (!extractingRequest.isExtractLOBs() || !vendorExtractor.isExtractingLOB() || extractingQuery.getLobCount() <= 0) {
      return ;
    }
    lobCount = extractingQuery.getLobCount();
    if (isSubTaskLobDelegate()) {
      Consumer<Column> consumer = column -> {
        SubTaskLob subTaskLob = new SubTaskLob(extractingRequest.getTargetLocation().getLocation(),
            ExtractorUtils.getFolders(LOBUtils.getFolders(extractingRequest), LOBUtils.getFolder(column.getColumnIndex())));
        acceptDelegate(subTaskLob);
      };
      LOBUtils.getColumns(vendorExtractor, extractingQuery.getColumns()).forEach(consumer);
    }
    lobHelper.setUniqueColumns(extractingQuery.getUniqueColumns());
    if (isLobExtractingTaskDelegate() && !lobHelper.isSynchronously()) {
      // When a delegate takes the LOB task and the helper is not synchronous, the LOB files are
      // produced by that task, not here.
      acceptDelegate(new LOBExtractingTask(this.getDataSource(), vendorExtractor, extractingRequest));
    }
    else {
      LOBSnapshot lobSnapshot = lobSnapshotTools.load();
      // The LOB snapshot is created and saved only when none exists, so a resumed run keeps the
      // one already saved.
      if (lobSnapshot == null) {
        lobSnapshot = lobSnapshotTools.createSnapshot();
        lobSnapshot.setLobCount(extractingQuery.getLobCount());
        lobSnapshotTools.addColumns(vendorExtractor, lobSnapshot, extractingQuery.getColumns());
        lobSnapshotTools.save(lobSnapshot);
      }
    }
  }

  /**
   * Returns the text for a LOB cell: null when LOBs are not extracted (so the null replacement is
   * written), an empty string when there is no LOB, or else the bucket path of the written LOB
   * file.
   */
  private String createFileLargeObjectData(Column column, ResultSet rs, int columnIndex) throws SQLException, IOException {
    String result = null;
    if (!getExtractingRequest().isExtractLOBs() || !getVendorExtractor().isExtractingLOB() ||
        column.getColumnRule().isOff() || !column.getColumnRule().isLob()) {
      return result;
    }
    boolean exist = false;
    // In asynchronous mode the LOB column in the result set holds only an existence flag, and
    // false yields an empty value.
    if (!lobHelper.isSynchronously()) {
      exist = rs.getBoolean(columnIndex);
      if (!exist) {
        return "";
      }
    }
    if (lobHelper.isSynchronously() || exist) {
      LOBProperty lobProperty = lobHelper.createFileLargeObjectData4CSV(column, rs, columnIndex);
      result = lobProperty.getFileName();
      // An empty file name is returned unchanged; otherwise the LOB size is added to fetched bytes
      // and the name is prefixed with the LOB bucket folder and the LOB's own folders.
      if (!result.isEmpty()) {
        fetchedBytes.addAndGet(lobProperty.getSize());
        result = S3Tools.createBucketFolder(lobBucketFolder, S3Tools.createBucketFolder(lobProperty.getFolders()),
            lobProperty.getFileName());
      }
    }
    return result;
  }

  private void closeFiles() throws IOException {
    filesTools.closeFile(bwFileZip, osFileZip);
    bwFileZip = null;
    osFileZip = null;
  }

  /**
   * Loads the snapshot that matches the query's source, order and filter, with empty strings
   * treated as null, and sets chunk and rowNum to the resume point.
   */
  private long loadSnapshot() {
    ExtractingRequest extractingRequest = getExtractingRequest();
    long result = 0L;
    String fromName = extractingRequest.getFromName();
    String orderBy = extractingRequest.getOrderBy();
    String whereCondition = extractingRequest.getWhereCondition();
    snapshot = snapshotTools.load(
        (fromName == null || fromName.isEmpty() ? null : fromName),
        (orderBy == null || orderBy.isEmpty() ? null : orderBy),
        (whereCondition == null || whereCondition.isEmpty() ? null : whereCondition));

    SnapshotRecoveryUnit recoveryUnit = snapshot.getRecoveryUnit();
    if (recoveryUnit != null) {
      // chunk is set one below the recovered value, and rowNum one below the recovered first row,
      // because incrementChunk and the first row's increment each add one back.
      chunk = recoveryUnit.getChunk() - 1;
      rowNum.set(recoveryUnit.getRowBegin() - 1);
      result = recoveryUnit.getKeyBegin();
    }
    else {
      // Fresh start: chunk moves from 0 to -1, so incrementChunk brings it to 0 with units 1.
      chunk--;
      rowNum.set(0);
    }
    incrementChunk();
    // The recovery point's begin key, or 0 for a fresh start, becomes the query's start sort key.
    return result;
  }

  /**
   * Closes the unit when finished is true, registering finished units up to the given one, and
   * saves the main snapshot when the unit is finished or in dense-rank mode.
   */
  private void saveSnapshot(boolean finished, int unit) throws IOException {
    if (finished && snapshotUnit != null) {
      snapshotUnit.setFinished(true);
      snapshotTools.save(snapshotUnit);
      unitIsRegistering(unit);
      notifyController();
    }
    if (denseRank || finished) {
      snapshotTools.save(snapshot);
    }
  }

  /**
   * Creates the manifest and COPY files for the units ready for upload up to the given unit, then
   * may hand each one to a delegate.
   */
  private void unitIsRegistering(int unit) {
    List<SnapshotUnit> finishedUnits = snapshotTools.getListSnapshotUnit4Upload(unit);
    createServiceFiles(finishedUnits);  // Create service files: manifest and copy SQL
    if (isSubTaskUnitDelegate()) {
      Consumer<SnapshotUnit> consumer = (snapshotUnit) -> acceptDelegate(
          new SubTaskUnit(getExtractingRequest().getTargetLocation().getLocation(),
              Stream.concat(Stream.of(folders), Stream.of(ExtractorUtils.getUnitFolder(snapshotUnit.getUnit()))).toArray(String[]::new),
              snapshotUnit.getEntries().entrySet().stream().map(Map.Entry::getKey).toArray(String[]::new),
              snapshotUnit.getRowBegin() == 0 ? -1l : snapshotUnit.getRowBegin(),
              snapshotUnit.getRowBegin() == 0 ? -1l : snapshotUnit.getRowBegin() + snapshotUnit.getRowCount() - 1,
              snapshotUnit.getRowCount(),
              columnsNames.stream().collect(Collectors.joining(",", "(", ")")),
              -1l, -1l,
              snapshotUnit.getUnit()));
      finishedUnits.forEach(consumer);
    }
  }

  // Writes the manifest and the COPY statement for every finished unit.
  private void createServiceFiles(List<SnapshotUnit> finishedUnits) {
    UploadParameters uploadParameters = getExtractingRequest().getUploadParameters();
    boolean mandatory = uploadParameters.getCopyParameters().isMandatory();
    S3Endpoint s3Endpoint = uploadParameters.getS3Endpoint();
    for (SnapshotUnit snapshotUnit : finishedUnits) {
      String[] unitFolders = Stream.concat(Stream.of(folders), Stream.of(ExtractorUtils.getUnitFolder(snapshotUnit.getUnit()))).toArray(String[]::new);
      // The bucket folder is the endpoint's folder followed by the task folders and the unit
      // folder.
      String bucketFolder = S3Tools.createBucketFolder(
          Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(unitFolders)).toArray(String[]::new));
      String[] unitFiles = snapshotUnit.getEntries().entrySet().stream().map(Map.Entry::getKey).toArray(String[]::new);
      // A failure for one unit is logged and stops the registration.
      try {
        FilesTools filesTools = new FilesTools(this.getLogWrapper(), this.getExtractingRequest().getTargetLocation()
            .getLocation(), unitFolders);
        ExtractorUtils.createManifest(
            filesTools.getPathFile(ExtractorUtils.getManifestName()), mandatory,
            s3Endpoint.getBucketName(), bucketFolder, unitFiles);
        // Quotes schema and table and doubles any embedded quote: schema my"s and table t give
        // "my""s"."t".
        String fullTargetTableName = String.join("",
                "\"", getExtractingRequest().getSubTask().getTargetSchemaName().replaceAll("\"", "\"\""),
                "\"", ".", "\"",
                getExtractingRequest().getSubTask().getTargetTableName().replaceAll("\"", "\"\""),
                "\"");

        String manifest = S3Tools.createBucketFolder(s3Endpoint.getBucketName(),
            bucketFolder, ExtractorUtils.getManifestName());
        String copySQL =
            ExtractorUtils.generateCopySQL(
                getExtractingRequest().getQueryComment(),
                uploadParameters, fullTargetTableName,
                columnsNames.stream().collect(Collectors.joining(",", "(", ")")),
                manifest, false, true);
        Files.write(filesTools.getPathFile(ExtractorUtils.getCopySqlName()),
            copySQL.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException ex) {
        this.getLogWrapper().writeError(ex);
        throw new UncheckedIOException(ex);
      }
    }
  }

  /**
   * Opens the next output: a new unit directory and unit snapshot when outDirPath is null, then a
   * new chunk file with a header line when filePathZip is null.
   */
  private void initializations() throws IOException {
    if (outDirPath == null) {
      String unitFolder = ExtractorUtils.getUnitFolder(units);
      outDirPath = filesTools.getPathDirectory(true, unitFolder);
      snapshotUnit = snapshotTools.load(units, rowNum.get());
    }
    if (filePathZip == null) {
      CompressMethod compressMethod = this.getExtractingRequest().getCompressMethod();
      // Example: chunk 0 gives chunk_1.csv followed by the compression method's extension, all
      // lowercase.
      filePathZip =
          Paths.get(outDirPath.resolve(String.join("", getNameForChunks(chunk),
              ".csv", compressMethod.getFileExtension()).toLowerCase())
              .toAbsolutePath().toString());
      osFileZip = new FileOutputStream(filePathZip.toFile());
      bwFileZip = filesTools.getBufferedWriter(osFileZip, compressMethod);
      // The header line lists the quoted column names joined by the delimiter.
      bwFileZip.write(columnsNames.stream().collect(Collectors.joining(pipe, "", String.valueOf('\n'))));
      orderByKeyBegin = null;
      orderByKeyFinish = null;
      // The per-file counters are reset here, so each snapshot entry describes only its own file.
      rowBeginWrite = rowNum.get();
      rowCountWrite = 0;
    }
  }

  /**
   * Writes all buffered rows and then the pending value if it is not null, and returns how many
   * rows were written.
   */
  private int writeDataFromBuffer(String value) throws IOException {
    int result = buffer.size();
    if (result > 0) {
      for (String string : buffer) {
        bwFileZip.write(string);
      }
      buffer.clear();
    }
    if (value != null) {
      bwFileZip.write(value);
      result++;
    }
    return result;
  }

  private void processingData() throws IOException {
    // Flushing first makes the on-disk size include everything written so far.
    bwFileZip.flush();
    long fileZipSize = Files.size(filePathZip);
    if (fileZipSize >= this.getExtractingRequest().getFileSize()) {
      closeFileZip();
      // After a rollover, units may already name the next unit, which is why the closed unit is
      // passed as units - 1.
      boolean nextUnit = incrementChunk();
      if (!denseRank) {
        saveSnapshot(nextUnit, nextUnit ? units - 1 : units);
      }
      else if (oldOrderByKey == newOrderByKey) {
        // the order key has not changed yet, so no recovery point is saved
      }
      else {
        SnapshotRecoveryUnit recoveryUnit = snapshot.getRecoveryUnit();
        if (recoveryUnit == null) {
          recoveryUnit = new SnapshotRecoveryUnit();
        }
        recoveryUnit.setUnit(nextUnit ? units - 1 : units);
        recoveryUnit.setChunk(chunk);
        // The recovery point records the key and row number where the next chunk starts, so a
        // restart re-queries from that key.
        recoveryUnit.setKeyBegin(oldOrderByKey);
        recoveryUnit.setRowBegin(rowNum.get());
        snapshot.setRecoveryUnit(recoveryUnit);
        saveSnapshot(nextUnit, nextUnit ? units - 1 : units);
        if (lobHelper != null) {
          lobHelper.deleteFilesResume();
        }
      }
      // Opens the next chunk file, and a new unit directory if incrementChunk reset outDirPath.
      initializations();
    }
  }

  /**
   * Advances the chunk index and recomputes units; it returns true when the new chunk starts a
   * unit, and then clears both paths so initializations opens a new directory and file. Example
   * with sliceCount 4: chunk 3 is in unit 1 and returns false; chunk 4 gives unit 2 and returns
   * true; chunk 0 never returns true.
   */
  private boolean incrementChunk() {
    chunk++;
    int sliceCount = this.getExtractingRequest().getSliceCount();
    units = chunk / sliceCount + 1;
    boolean result = (chunk != 0) && (chunk % sliceCount == 0);
    if (result) {
      outDirPath = null;
      filePathZip = null;
    }
    return result;
  }

  /**
   * Closes the current chunk and records it in the unit snapshot; filePathZip is read for the log
   * and the entry before it is cleared at the end.
   */
  private void closeFileZip() throws IOException {
    closeFiles();
    this.getLogWrapper().writeInfo("[%s]: %s: Save %s", this.getTaskName(), TASK_DESCRIPTION,
        filePathZip.toAbsolutePath().toString());
    SnapshotUnitEntry snapshotUnitEntry =
        snapshotTools.createSnapshotUnitEntry(snapshotUnit, filePathZip.getFileName().toString());
    // The entry's chunk number is one-based, matching the chunk_<n> file name.
    snapshotUnitEntry.setChunk(chunk + 1);
    if (denseRank) {
      snapshotUnitEntry.setOrderByKeyBegin(orderByKeyBegin);
      snapshotUnitEntry.setOrderByKeyFinish(orderByKeyFinish);
      snapshotUnitEntry.setRowBegin(rowBeginWrite);
    }
    snapshotUnitEntry.setRowCount(rowCountWrite);
    snapshotTools.calculateSnapshotUnit(snapshotUnit);
    snapshotTools.save(snapshotUnit);
    // Clearing the path makes the next initializations call open a new chunk file.
    filePathZip = null;
  }

  private String getName4InformationFile() {
    return String.join(".", this.getExtractingRequest().getSubTaskId(), "json");
  }

  /**
   * Example: chunk 2 gives chunk_3.
   */
  private String getNameForChunks(int chunk) {
    return String.join("", "chunk_", Integer.toString(chunk + 1)).toLowerCase();
  }
}
