/*
 * Uploads LOB files from the u subfolder of the task's local path to the LOB bucket folder in
 * batches, polling the folder until isStopping reports true or, in do-not-track mode, until enough
 * polls come back empty. A counter.dat file in the sibling a folder holds the uploaded count, a
 * state word and the batch's file paths, and it is rewritten before and after each transfer. When
 * the task ends without being stopped, the counter file is removed along with its folders.
 * Uploaded files are deleted, or moved up to the root path when keepFilesOnLocal is set, and one
 * TransferManager serves all batches.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.FileUtils;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class S3LOBUploadingTask extends S3ObjectUploadingTask<SubTaskLob> {

    /**
     * Batch size: the folder scan stops once either of the two lists holds this many files, so no
     * list in a batch exceeds 10.
     */
    private static final int MAX_COUNT_FILES = 10;
    /**
     * Number of empty polls in do-not-track mode after which the loop ends; with SLEEP_DONOT_TRACK
     * of 1000 ms this is about ten seconds of idle waiting.
     */
    private static final int MAX_LIMITER = 10;
    private static final int SLEEP_DO_TRACK = 10000;
    private static final int SLEEP_DONOT_TRACK = 1000;
    /**
     * Read on every empty poll, so setting it while the task runs switches the loop from endless
     * 10 s waits to counted 1 s waits that end at MAX_LIMITER.
     */
    private final AtomicBoolean doNotTrack = new AtomicBoolean(false);
    private final boolean keepFilesOnLocal;

    private S3LOBUploadingTask(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint, String endpointUrl,
                               Credentials credentials, SubTaskLob subTaskLob, boolean keepFilesOnLocal) {
        super(logWrapper, isSnowball, endpointUrl, s3Endpoint.getRegion(), credentials.getAccessKeyId(), credentials.getSecretAccessKey(),
                S3Tools.getLOBBucketName(s3Endpoint), S3Tools.getLOBBucketFolder(s3Endpoint, subTaskLob.getFolders()), subTaskLob.getRootFolder(),
                subTaskLob.getFolders(), subTaskLob);
        this.keepFilesOnLocal = keepFilesOnLocal;
    }

    /**
     * Метод создаёт экземпляр выгрузки lob-файлов.
     *
     * @param logWrapper      экземпляр класса, предоставляющего возможность писать логи.
     * @param s3Endpoint данные конечной точки выгрузки.
     * @param subTaskLob экземпляр класса, содержащего информацию о данном процессе.
     * @param keepFilesOnLocal - сохранить локальные lob файлы после загрузки.
     * @return экземпляр класса.
     */
    public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskLob subTaskLob,
                                                  boolean keepFilesOnLocal) {
        return new S3LOBUploadingTask(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), s3Endpoint.getCredentials(), subTaskLob,
                keepFilesOnLocal);
    }

    /**
     * Метод создаёт экземпляр выгрузки lob-файлов для {@code Снежный ком}.
     *
     * @param logWrapper      экземпляр класса, предоставляющего возможность писать логи.
     * @param s3Endpoint данные конечной точки выгрузки.
     * @param subTaskLob экземпляр класса, содержащего информацию о данном процессе.
     * @param keepFilesOnLocal - сохранить локальные lob файлы после загрузки.
     * @return экземпляр класса.
     */
    public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskLob subTaskLob,
                                                        boolean keepFilesOnLocal) {
        return new S3LOBUploadingTask(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(),
                s3Endpoint.getSnowball().getCredentials(), subTaskLob, keepFilesOnLocal);
    }

    /**
     * Установить флаг неотслеживания подготовки lob-файлов на загрузку.
     */
    public void setDoNotTrack() {
        doNotTrack.set(true);
    }

    /**
     * Метод возвращает экземпляр с основной информацией о задаче.
     *
     * @return параметры текущей задачи.
     */
    public SubTaskLob getSubTaskLob() {
        return super.getSubTaskType();
    }

    /**
     * Метод, возвращает процент выполнения обработки задачи, в диапазоне 0...1, где 1 соответствует
     * 100% прогрессу задачи.
     *
     * @return вес прогресса отправки данных.
     */
    @Override
    public double getProgress() {
        return super.getProgress();
    }

    @Override
    protected void doProcess() throws Exception {
        TransferManager transferManager = null;

        try {
            // The root's u subfolder is the source of LOB files; the same root also holds the a
            // folder for counter.dat and, with keepFilesOnLocal, the files kept after upload.
            Path lobPath = getFilesTools().getPathFile().resolve("u");

            if (!Files.exists(lobPath)) {
                Files.createDirectories(lobPath);
            }

            // The override below ignores both arguments and returns the bucket folder fixed at
            // construction.
            String bucketFolder = getBucketFolders(true, lobPath);

            Path pathAssistant = lobPath.getParent().resolve("a");
            if (!Files.exists(pathAssistant)) {
                Files.createDirectories(pathAssistant);
            }
            Path counterFile = pathAssistant.resolve("counter.dat");

            List<String> counterList;
            // A new counter file gets count 0 and two state lines; an existing one is read so that
            // a restarted task goes on counting from its stored value.
            if (!Files.exists(counterFile)) {
                counterList = new ArrayList<>(3);
                counterList.add(Long.toString(0L));
                counterList.add("initialization");
                counterList.add("initialization");
                Files.write(counterFile, counterList, StandardCharsets.UTF_8);
                getLogWrapper().writeDebug("Created file '%s'", counterFile.toAbsolutePath().toString());
            } else {
                counterList = Files.readAllLines(counterFile, StandardCharsets.UTF_8);
            }

            // The first line must parse as a long, otherwise parseLong throws and the task fails
            // before any upload.
            getSubTaskLob().setCount(Long.parseLong(counterList.get(0)));

            int limiter = 0;
            List<File> files = new ArrayList<>(MAX_COUNT_FILES);
            List<File> files16 = new ArrayList<>(MAX_COUNT_FILES);

            printToLogTracking("Start tracking");

            Path targetKeepFiles = lobPath.getParent();
            while (!isStopping(bucketFolder, lobPath.toAbsolutePath().toString())) {
                // Only regular files directly inside u are taken and subfolders are skipped;
                // addFileToList decides which of the two lists a path goes to.
                try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(lobPath)) {
                    for (Path path : directoryStream){
                        if (Files.isRegularFile(path)) {
                            addFileToList(files, files16, path);

                            if (files.size() >= MAX_COUNT_FILES || files16.size() >= MAX_COUNT_FILES) {
                                break;
                            }
                        }
                    }
                }

                // Nothing to upload: tracking mode resets the limiter and waits 10 s, while
                // do-not-track mode adds one to the limiter and waits 1 s. An interrupt during the
                // sleep is only logged, and the loop then goes on.
                if (files.isEmpty() && files16.isEmpty()) {
                    try {
                        if (!doNotTrack.get()) {
                            limiter = 0;
                            TimeUnit.MILLISECONDS.sleep(SLEEP_DO_TRACK);
                        } else {
                            limiter++;
                            TimeUnit.MILLISECONDS.sleep(SLEEP_DONOT_TRACK);
                        }
                    } catch (InterruptedException ex) {
                        getLogWrapper().writeError(ex);
                    }
                } else {
                    List<String> fileNames = Stream.of(files, files16)
                                    .flatMap(Collection::stream)
                                    .map(File::getAbsolutePath)
                                    .collect(Collectors.toList());
                    // The batch's absolute paths are recorded with state 'start transfer' before
                    // uploading, so the counter file shows which files were in flight if the
                    // upload does not finish.
                    saveCounter(counterFile, getSubTaskLob().getCount(), "start transfer", fileNames);

                    // The manager is created for the first batch and reused for later ones. The
                    // finally block shuts it down.
                    if (transferManager == null) {
                        transferManager = createTransferManager();
                    }
                    uploadTo(getAmazonS3(), transferManager, getBucketName(), bucketFolder, files, files16, lobPath, getS3Progress());

                    // The count grows only after uploadTo returns, for example by 13 for 10 plus 3
                    // files; if uploadTo throws, the file keeps 'start transfer' and the files
                    // stay in u.
                    getSubTaskLob().addAndGet(Long.sum(files.size(), files16.size()));

                    saveCounter(counterFile, getSubTaskLob().getCount(), "finish transfer", fileNames);

                    // With keepFilesOnLocal each file moves into the root path under its own name,
                    // and Files.move without options throws if that name already exists there;
                    // otherwise the file is deleted.
                    List<File> filesForDelete = Stream.concat(files.stream(), files16.stream()).collect(Collectors.toList());
                    for (File file : filesForDelete) {
                        if (keepFilesOnLocal) {
                            Files.move(Paths.get(file.toURI()), targetKeepFiles.resolve(file.getName()));
                        } else {
                            file.delete();
                        }
                    }
                    files.clear();
                    files16.clear();
                }

                // The limiter is reset only on a tracking-mode empty poll and never by an uploaded
                // batch, so in do-not-track mode the empty polls add up over the whole run.
                if (isStopped() || !files.isEmpty() || !files16.isEmpty() || limiter >= MAX_LIMITER) {
                    break;
                }
            }

            // Cleanup runs only on a normal finish; after a stop, counter.dat keeps its last
            // count, state and file list.
            if(!isStopped()) {
                if (Files.exists(counterFile)) {
                    Files.delete(counterFile);
                    getLogWrapper().writeDebug("Deleted file '%s'", counterFile.toAbsolutePath().toString());
                }
                FileUtils.deleteFolders(counterFile, 2);
            }
        } finally {
            if (transferManager != null) {
                transferManager.shutdownNow();
            }
        }

        printToLogTracking("Finish tracking");
    }

    /**
     * Overwrites the whole file: the count on the first line, the state on the second, then one
     * line per file path.
     */
    private void saveCounter(Path counterFile, long count, String state, List<String> fileNames) throws IOException {
        List<String> counterList = new ArrayList<>(2 + fileNames.size());
        counterList.add(Long.toString(count));
        counterList.add(state);
        counterList.addAll(fileNames);

        Files.write(counterFile, counterList, StandardCharsets.UTF_8);
    }

    @Override
    protected void printToLog(String string, String bucketName, String objectKey, long objectLength) {
        getLogWrapper().writeInfo("[%s] %s 'UPLOAD' from folder [%s] to %s '%s/%s' (%s)", getSubTaskLob().getSubTaskId(), string,
                getSubTaskLob().getFolder(), getNameService(), bucketName, objectKey, getByteOrHash(objectLength));
    }

    private void printToLogTracking(String string) {
        getLogWrapper().writeInfo("[%s] %s 'UPLOAD' LOB folder [%s]", getSubTaskLob().getSubTaskId(), string, getSubTaskLob().getFolder());
    }

    /**
     * Both arguments are ignored, so every file goes to the same bucket folder no matter where it
     * sits locally.
     */
    @Override
    protected String getBucketFolders(boolean preVisitDirectory, Path path) {
        return getBucketFolder();
    }
}
