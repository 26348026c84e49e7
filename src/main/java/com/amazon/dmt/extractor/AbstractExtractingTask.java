/*
 * Base for extracting tasks that write chunk files under the request's target location and group
 * them into numbered units. Callers register each chunk with the Dispatcher and later finish it
 * with its row count. Once every slot of a unit holds a row count, the unit gets a manifest and a
 * copy SQL file in its own folder and is passed to the unit delegate. The Dispatcher thread also
 * logs progress and notifies the controller every five seconds until it is shut down. After
 * shutdown it pushes any units that are still incomplete. Column names must be set before any unit
 * is pushed, because both the copy SQL and the delegate join them.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.DmtObjectMapper;
import com.amazon.dmt.logs.LogWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.pool.DataSource;

abstract class AbstractExtractingTask extends BaseExtractingTask {

    /**
     * Folder path segments below the target location, taken from the request; each unit appends
     * its own folder after these.
     */
    private final String[] folders;
    private final FilesTools filesTools;
    private final Dispatcher dispatcher;
    /**
     * Must be set before the first unit is pushed, since pushUnit and createServiceFiles join
     * these names into a list such as "(a,b)".
     */
    private List<String> columnsNames;


    AbstractExtractingTask(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest) {
        super(dataSource, vendorExtractor, extractingRequest);
        //get folders from Task definition
        this.folders = ExtractorUtils.getFolders(extractingRequest);
        // Built on the same folders, so task-level files land in the task folder under the target
        // location.
        this.filesTools = new FilesTools(getLogWrapper(), extractingRequest.getTargetLocation().getLocation(), folders);
        // Created here but not started; startDispatcher starts the thread.
        this.dispatcher = new Dispatcher();
    }

    protected final String[] getFolders() {
        return folders;
    }

    protected final FilesTools getFilesTools() {
        return filesTools;
    }

    protected final Dispatcher getDispatcher() {
        return dispatcher;
    }

    protected final List<String> getColumnsNames() {
        return columnsNames;
    }

    protected final void setColumnsNames(List<String> columnsNames) {
        this.columnsNames = columnsNames;
    }

    protected final void createInformationFile()
            throws IOException {
        // Writes the subtask definition as JSON into the task folder and, if an object delegate is
        // set, reports that single file to it.
        ExtractingRequest extractingRequest = getExtractingRequest();
        getFilesTools().getPathDirectory(true, "");

        // For example, subtask id 42 gives the file name 42.json.
        String nameFile = String.join(".", getExtractingRequest().getSubTaskId(), "json");
        Path path = getFilesTools().getPathFile(nameFile);
        ObjectMapper mapper = DmtObjectMapper.createDefaultMapper();
        Files.write(path, mapper.writeValueAsBytes(extractingRequest.getSubTask()));

        if (isSubTaskObjectDelegate()) {
            acceptDelegate(new SubTaskObject(extractingRequest.getTargetLocation().getLocation(),
                getFolders(),
                new String[]{nameFile}));
        }
    }

    @Deprecated
    protected final void startDispatcher() {
        dispatcher.start();
    }

    @Deprecated
    protected final void shutdownDispatcher() {
        // Clears the loop flag and waits for the thread, so closeUnits has pushed the remaining
        // units before this returns; the wait can last up to one sleep period.
        if (dispatcher != null) {
            dispatcher.shutdown();
            try {
                dispatcher.join();
            } catch (InterruptedException e) {
                getLogWrapper().writeError(e);
            }
        }
    }


    /**
     * Called by the Dispatcher on every cycle with the seconds elapsed since the thread started.
     */
    protected abstract void printLogForDispatcher(double delayInSeconds);

    /**
     * Tracks chunk completion per unit under one lock and runs the periodic progress loop.
     */
    class Dispatcher extends Thread {

        private final Lock lock = new ReentrantLock();
        /**
         * Maps a unit number to one slot per chunk: -2 means not yet registered, -1 means
         * registered but unfinished, and zero or more is the finished row count.
         */
        private final Map<Integer, long[]> chunkStatistics = new HashMap<>();
        /**
         * Number of chunks per unit; chunk n belongs to unit n / unitSize at slot n % unitSize.
         */
        private final int unitSize = getExtractingRequest().getSliceCount();
        /**
         * Cleared by shutdown; the loop exits after its current sleep.
         */
        private boolean isNotStopping = true;
        /**
         * Running total of rows across all finished chunks, read through getWrittenToChunkRows.
         */
        private long writtenToChunksRows = 0;

        public void run() {
            LogWrapper logWrapper = getLogWrapper();
            long startTime = System.currentTimeMillis();
            try {
                // Interval between progress cycles, in milliseconds.
                long SLEEPING_TIME = 1000 * 5;// 5 seconds
                while (isNotStopping) {
                    updateProcessingTime();
                    // For example, 12500 ms since start gives 12.5 seconds.
                    double delayInSecond = (double) (System.currentTimeMillis() - startTime) / 1000;
                    printLogForDispatcher(delayInSecond);
                    notifyController();
                    //noinspection BusyWait
                    Thread.sleep(SLEEPING_TIME);
                }

                // Runs only after a normal loop exit; an interrupt jumps to the catch and skips
                // pushing the pending units.
                closeUnits();
            } catch (InterruptedException e) {
                logWrapper.writeError(e);
            }
        }

        /**
         * Registers chunk {@code chunkNumber} in the statistics of its unit,
         * creating the unit statistics if they do not exist yet.
         *
         * @param chunkNumber global number of chunk
         */
        void registerChunk(int chunkNumber) {
            //calculate unit number
            int unitNum = chunkNumber / unitSize;

            lock.lock();
            try {
                long[] unitStat = chunkStatistics.get(unitNum);
                // The first chunk seen for a unit creates it with every slot at -2, so slots not
                // yet registered keep the unit from counting as finished.
                if (unitStat == null) {
                    unitStat = new long[unitSize];
                    for (int j = 0; j < unitSize; j++) {
                        unitStat[j] = -2;
                    }
                    chunkStatistics.put(unitNum, unitStat);
                }
                // With unitSize 4, chunk 9 lands in unit 2 at slot 1, which is marked -1 as in
                // progress.
                unitStat[chunkNumber % unitSize] = -1;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Set {@code chunkRowCount} in statistic.
         *
         * @param chunkRowCount count of rows in file
         * @param chunkNumber   global number of chunk
         */
        void finishChunk(int chunkNumber, long chunkRowCount) {
            int unitNum = chunkNumber / unitSize;
            lock.lock();
            try {
                // registerChunk must already have run for this chunk, or no unit is found here.
                long[] unit = chunkStatistics.get(unitNum);
                unit[chunkNumber % unitSize] = chunkRowCount;

                writtenToChunksRows += chunkRowCount;

                // A unit is complete only when every slot holds a row count, and a count of zero
                // still counts as finished.
                boolean isFinished = true;
                for (int j = 0; j < unitSize; j++) {
                    if (unit[j] < 0) {
                        isFinished = false;
                        break;
                    }
                }
                // Pushing and removing under the same lock keeps closeUnits from pushing this unit
                // a second time.
                if (isFinished) {
                    pushUnit(unitNum, unit);
                    chunkStatistics.remove(unitNum);
                }
            } finally {
                lock.unlock();
            }
        }

        void shutdown() {
            isNotStopping = false;
        }

        long getWrittenToChunkRows() {
            lock.lock();
            try {
                return writtenToChunksRows;
            } finally {
                lock.unlock();
            }
        }

        private void pushUnit(int unitNum, long[] unit) {
            // Runs with the lock held; when the task is stopped, no files are written and no
            // delegate is called.
            if (isStopped()) {
                getLogWrapper().writeInfo("Creating unit %d is stopped.", unitNum);
                return;
            }

            List<String> files = new ArrayList<>();
            long unitRowCount = 0;
            // Only finished slots are listed, with one-based file numbers; e.g. unitSize 4, unit
            // 2, slot 1 gives chunk_10.csv plus the compression extension.
            for (int j = 0; j < unitSize; j++) {
                if (unit[j] >= 0) {
                    files.add("chunk_" + (unitNum * unitSize + j + 1) + ".csv" +
                            getExtractingRequest().getCompressMethod().getFileExtension());
                    unitRowCount += unit[j];
                }
            }

            // The manifest and copy SQL are written before the delegate is told about the unit.
            createServiceFiles(unitNum, files);

            if (isSubTaskUnitDelegate()) {
                // The unit folder and unit number passed on are one-based; -1 is passed for the
                // values this path does not compute.
                acceptDelegate(new SubTaskUnit(getExtractingRequest().getTargetLocation().getLocation(),
                    Stream.concat(
                        Stream.of(getFolders()),
                        Stream.of(ExtractorUtils.getUnitFolder(unitNum + 1))
                    ).toArray(String[]::new),
                    files.toArray(new String[0]),

                    -1,
                    -1,
                    unitRowCount,
                    columnsNames.stream().collect(Collectors.joining(",", "(", ")")),
                    -1,
                    -1,
                    unitNum + 1
                    ));
            }
        }

        private void createServiceFiles(int unitNum, List<String> files) {
            // Writes a manifest and a copy SQL file into the unit's folder; both point at a bucket
            // folder that mirrors the local folders below the endpoint's base folder.
            UploadParameters uploadParameters = getExtractingRequest().getUploadParameters();
            boolean mandatory = uploadParameters.getCopyParameters().isMandatory();
            S3Endpoint s3Endpoint = uploadParameters.getS3Endpoint();

            String[] unitFolders = Stream.concat(
                    Stream.of(getFolders()),
                    Stream.of(ExtractorUtils.getUnitFolder(unitNum + 1))
            ).toArray(String[]::new);

            String bucketFolder = S3Tools.createBucketFolder(Stream.concat(
                    Stream.of(s3Endpoint.getBucketFolder()),
                    Stream.of(unitFolders)
            ).toArray(String[]::new));

            String[] unitFiles = files.toArray(new String[0]);

            try {
                FilesTools filesTools = new FilesTools(getLogWrapper(), getExtractingRequest().getTargetLocation().getLocation(), unitFolders);

                ExtractorUtils.createManifest(filesTools.getPathFile(ExtractorUtils.getManifestName()),
                        mandatory,
                        s3Endpoint.getBucketName(),
                        bucketFolder,
                        unitFiles);

                // Quotes schema and table as identifiers and doubles any embedded quotes, e.g. the
                // schema my"s becomes "my""s".
                String fullTargetTableName = String.join("",
                        "\"",
                        getExtractingRequest().getSubTask().getTargetSchemaName().replaceAll("\"", "\"\""),
                        "\"",
                        ".",
                        "\"",
                        getExtractingRequest().getSubTask().getTargetTableName().replaceAll("\"", "\"\""),
                        "\"");

                // The full manifest location is built from the bucket name, the bucket folder and
                // the manifest file name.
                String manifest = S3Tools.createBucketFolder(s3Endpoint.getBucketName(),
                        bucketFolder,
                        ExtractorUtils.getManifestName());

                String copySQL = ExtractorUtils.generateCopySQL(getExtractingRequest().getQueryComment(),
                        uploadParameters,
                        fullTargetTableName,
                        columnsNames.stream().collect(Collectors.joining(",", "(", ")")),
                        manifest,
                        false,
                        true);
                Files.write(filesTools.getPathFile(ExtractorUtils.getCopySqlName()),
                        copySQL.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                // I/O failures are only logged, and pushUnit still reports the unit to the
                // delegate afterwards.
                getLogWrapper().writeError(ex);
            }
        }

        private void closeUnits() {
            lock.lock();
            try {
                // Pushes every unit still pending, listing only its finished chunks, then drops
                // all statistics.
                chunkStatistics.entrySet().forEach(e -> pushUnit(e.getKey(), e.getValue()));
                chunkStatistics.clear();
            } finally {
                lock.unlock();
            }
        }
    }


}
