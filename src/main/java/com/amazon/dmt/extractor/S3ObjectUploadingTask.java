/*
 * Uploads one sub-task's data to an S3 bucket or a Snowball endpoint and reports progress as the
 * fraction of bytes sent. Static factories pick the endpoint URL and credentials and build the
 * bucket folder, and doProcess then dispatches on the sub-task type. Object sub-tasks sort their
 * listed files into two lists by size, store the byte total in the shared S3Progress, and upload
 * through a TransferManager that is created per run and shut down in a finally block. Property
 * sub-tasks upload their value string as a single object. Every uploader gets getPrintToLog, so
 * its messages reach printToLog.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * T fixes which kind of sub-task is uploaded; doProcess handles only SubTaskObject and
 * SubTaskProperty and does nothing for any other type.
 */
public class S3ObjectUploadingTask<T extends SubTaskFolders> extends S3UploadingTaskV2 {

    private static final long SIZE_LIMIT = 16777216L; // 16 MB

    /**
     * Shared by all upload callables of one run and read by getProgress, so the byte total must be
     * set before uploading starts.
     */
    private final S3Progress s3Progress = new S3Progress();
    private final T subTaskType;

    protected S3ObjectUploadingTask(LogWrapper logWrapper, boolean isSnowball,
                                    String serviceEndpoint, String signingRegion, String accessKey, String secretKey,
                                    String bucketName, String bucketFolder, String rootFolder, String[] folders,
                                    T subTaskType) {
        super(logWrapper, isSnowball, serviceEndpoint, signingRegion, accessKey, secretKey,
                bucketName, bucketFolder, rootFolder, folders);
        this.subTaskType = subTaskType;
    }

    public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskObject subTaskObject) {
        return getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), s3Endpoint.getCredentials(), subTaskObject);
    }

    public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskProperty subTaskProperty) {
        return getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), s3Endpoint.getCredentials(), subTaskProperty);
    }

    /**
     * The Snowball variants take the URL and credentials from the nested Snowball settings, but
     * the region and bucket name still come from the S3 endpoint; isSnowball is set so that large
     * files are split off.
     */
    public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskObject subTaskObject) {
        return getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), s3Endpoint.getSnowball().getCredentials(), subTaskObject);
    }

    public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskProperty subTaskProperty) {
        return getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), s3Endpoint.getSnowball().getCredentials(), subTaskProperty);
    }

    /**
     * The bucket folder is the endpoint's bucket folder followed by the sub-task's folders, joined
     * by S3Tools.createBucketFolder; the same folders are also passed unjoined to the parent.
     */
    private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint, String endpointUrl, Credentials credentials, SubTaskObject subTaskObject) {
        return new S3ObjectUploadingTask<>(logWrapper, isSnowball,
                endpointUrl,
                s3Endpoint.getRegion(),
                credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(),
                s3Endpoint.getBucketName(),
                S3Tools.createBucketFolder(
                        Stream.concat(Stream.of(s3Endpoint.getBucketFolder()),
                                Stream.of(subTaskObject.getFolders())).toArray(String[]::new)),
                subTaskObject.getRootFolder(), subTaskObject.getFolders(), subTaskObject
        );
    }

    private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint, String endpointUrl, Credentials credentials, SubTaskProperty subTaskProperty) {
        return new S3ObjectUploadingTask<>(logWrapper, isSnowball,
                endpointUrl,
                s3Endpoint.getRegion(),
                credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(),
                s3Endpoint.getBucketName(),
                S3Tools.createBucketFolder(
                        Stream.concat(Stream.of(s3Endpoint.getBucketFolder()),
                                Stream.of(subTaskProperty.getFolders())).toArray(String[]::new)),
                subTaskProperty.getRootFolder(), subTaskProperty.getFolders(), subTaskProperty
        );
    }

    protected S3Progress getS3Progress() {
        return s3Progress;
    }

    protected T getSubTaskType() {
        return subTaskType;
    }

    /**
     * The ratio of bytes reported sent to bytes planned, which stays 0 until the total is set.
     */
    @Override
    public double getProgress() {
        return s3Progress.getUploadingProgress();
    }

    /**
     * Wraps the parent's S3 client; doProcess builds one per run and shuts it down itself.
     */
    TransferManager createTransferManager() {
        return TransferManagerBuilder.standard().withS3Client(getAmazonS3()).build();
    }

    @Override
    public String getSubTaskId() {
        return getSubTaskType().getSubTaskId();
    }

    @Override
    protected void doProcess() throws Exception {
        TransferManager transferManager = null;
        try {
            if (subTaskType instanceof SubTaskObject) {
                final String[] fileNames = ((SubTaskObject) subTaskType).getFiles();
                // A null file list uploads nothing and leaves the total at 0, so progress stays 0.
                if (fileNames != null) {
                    final Path rootFolder = getFilesTools().getPathFile();
                    final String bucketFolder = getBucketFolders(true, rootFolder);

                    final List<File> files = new ArrayList<>();
                    final List<File> files16 = new ArrayList<>();
                    // Fills both lists and returns their combined size; files missing on disk add
                    // nothing.
                    final long totalBytesToTransfer = addFilesToLists(files, files16, rootFolder, fileNames);
                    s3Progress.setTotalBytesToTransfer(totalBytesToTransfer);

                    transferManager = createTransferManager();
                    uploadTo(getAmazonS3(), transferManager, getBucketName(), bucketFolder, files, files16, rootFolder, s3Progress);
                }
            } else if (subTaskType instanceof SubTaskProperty) {
                final SubTaskProperty stp = (SubTaskProperty) subTaskType;
                // Progress for a property is counted in UTF-8 bytes, not characters, so "é" counts
                // as 2.
                final byte[] bytes = stp.getValue().getBytes(StandardCharsets.UTF_8);
                s3Progress.setTotalBytesToTransfer(bytes.length);

                transferManager = createTransferManager();
                uploadTo(transferManager, getBucketName(), getBucketFolder(), stp.getKey(), bytes, s3Progress);
            }
        } finally {
            // Runs even when an upload throws, so the transfer manager is shut down on every exit
            // path.
            if (transferManager != null) {
                transferManager.shutdownNow();
            }
        }
    }

    protected final void uploadTo(TransferManager transferManager, String bucketName, String bucketFolder, String key, byte[] bytes, S3Progress uploadingProgress)
            throws InterruptedException, Exception {
        // The object key is the folder and key joined with a slash; folder "a/b" and key "k" give
        // "a/b/k".
        S3Tools.putObject(transferManager, bucketName, bucketFolder + "/" + key, bytes, uploadingProgress, getPrintToLog());
    }

    protected final void uploadTo(AmazonS3 amazonS3, TransferManager transferManager, String bucketName, String bucketFolder, List<File> files, List<File> files16, Path rootFolder, S3Progress uploadingProgress)
            throws InterruptedException, Exception {
        // With no oversized files, the whole batch runs on the calling thread through one
        // S3UploadTo; the pool is used only when files16 has entries.
        if (!files.isEmpty() && files16.isEmpty()) {
            final S3UploadTo uploadTo = new S3UploadTo(transferManager, bucketName, bucketFolder, rootFolder, files, uploadingProgress, getPrintToLog());
            uploadTo.call();
        } else if (!files.isEmpty() || !files16.isEmpty()) {
            // One batch callable sends the normal files through the transfer manager, plus one
            // callable per oversized file uses the raw S3 client; on Snowball, one 10 MB file and
            // two 20 MB files give three callables.
            final List<Callable<Boolean>> callables = new ArrayList<>(files.size() + files16.size());
            if (!files.isEmpty()) {
                callables.add(new S3UploadTo(transferManager, bucketName, bucketFolder, rootFolder, files, uploadingProgress, getPrintToLog()));
            }
            if (!files16.isEmpty()) {
                files16.forEach((file) -> {
                    callables.add(new S3UploadTo(amazonS3, bucketName, bucketFolder, file, uploadingProgress, getPrintToLog()));
                });
            }
            ExecutorService executorService = Executors.newWorkStealingPool();
            // invokeAll returns only after every callable has finished, so the first check below
            // finds every future done; the five-second wait and the interrupt path cover any
            // future still reported pending.
            final List<Future<Boolean>> invokeAll = executorService.invokeAll(callables);
            try {
                for (;;) {
                    boolean allMatch = invokeAll.stream().allMatch((future) -> {
                        return future.isDone();
                    });
                    if (allMatch) {
                        return;
                    } else {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException ex) {
                            getLogWrapper().writeError(ex);
                            throw ex;
                        }
                    }
                }
            } finally {
                // Accepts no new tasks and runs on both the return path and the interrupt path.
                executorService.shutdown();
            }
        }
    }

    /**
     * Names are resolved against rootFolder in order; once isStopping reports true, the remaining
     * names are skipped, and a missing file is logged as a warning and adds 0 bytes.
     */
    protected final long addFilesToLists(List<File> files, List<File> files16, Path rootFolder, String[] fileNames)
            throws IOException {
        long result = 0L;

        for (String fileName : fileNames) {
            final Path file = rootFolder.resolve(fileName);

            if (isStopping(getBucketFolder(), file.toAbsolutePath().toString())) {
                break;
            }

            if (Files.exists(file)) {
                result += addFileToList(files, files16, file);
            } else {
                getLogWrapper().writeWarning("Not found the file %s", file.toAbsolutePath().toString());
            }
        }

        return result;
    }

    /**
     * Scans only the direct entries of rootFolder; subdirectories and other non-regular entries
     * are skipped, and try-with-resources closes the directory stream on every exit.
     */
    protected final long addFilesToLists(List<File> files, List<File> files16, Path rootFolder)
            throws IOException {
        long result = 0L;

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(rootFolder)) {
            for (Path path : directoryStream) {
                if (isStopping(getBucketFolder(), path.toAbsolutePath().toString())) {
                    break;
                }

                if (Files.isRegularFile(path)) {
                    result += addFileToList(files, files16, path);
                }
            }
        }

        return result;
    }

    /**
     * Only on Snowball does a file larger than SIZE_LIMIT go to files16: a 20 MB file goes there
     * on Snowball but into files on plain S3, and a file of exactly SIZE_LIMIT stays in files. The
     * size is returned so callers can total it.
     */
    protected final long addFileToList(List<File> files, List<File> files16, Path file)
            throws IOException {
        long result = Files.size(file);
        if (isSnowball() && result > SIZE_LIMIT) {
            files16.add(file.toFile());
        } else {
            files.add(file.toFile());
        }
        return result;
    }

    /**
     * Adapts printToLog to the S3PrintToLog callback, so uploaders log through this task and
     * through any subclass override.
     */
    protected final S3PrintToLog getPrintToLog() {
        return (string, bucketName, objectKey, objectLength) -> {
            printToLog(string, bucketName, objectKey, objectLength);
        };
    }

    @Override
    protected void printToLog(String string, String bucketName, String objectKey, long objectLength) {
        // Defaults to the output folder; object sub-tasks replace it with their file names joined
        // by commas.
        String message = getFilesTools().getOutFolder();

        if (getSubTaskType() instanceof SubTaskObject) {
            message = Stream.of(((SubTaskObject) getSubTaskType()).getFiles()).collect(Collectors.joining(","));
        }

        getLogWrapper().writeInfo("[%s] %s 'UPLOAD' files [%s] to %s '%s/%s' (%s)",
                getSubTaskType().getSubTaskId(), string, message, getNameService(), bucketName,
                objectKey, getByteOrHash(objectLength));
    }

    /**
     * A zero length prints this task's hashCode followed by "hash"; any other length prints, for
     * example, "1024 byte".
     */
    protected String getByteOrHash(long objectLength) {
        return objectLength == 0 ? String.join(" ", Integer.toString(hashCode()), "hash")
                : String.join(" ", Long.toString(objectLength), "byte");
    }

}
