/*
 * Measures how much of one sub-task's output is already present in S3 and keeps the result as a
 * fraction between 0 and 1. getInstance picks the bucket and folder from the kind of sub-task.
 * executeVerify runs the base class's processData, which opens the client, checks the bucket and
 * calls doProcess. Non-LOB sub-tasks are checked name by name with doesObjectExist. LOB sub-tasks
 * count the listed objects under the folder against the expected LOB count.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.ObjectListing;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.stream.Stream;

public final class S3VerifyUploadingTask<T extends SubTaskFolders> extends S3UploadingTaskV2 {
    private final T subTaskType;
    private final boolean lob;
    /**
     * The last computed fraction, read by getProgress. It stays 0 until a doProcess call
     * completes.
     */
    private double progress;

    private S3VerifyUploadingTask(LogWrapper logWrapper, S3Endpoint s3Endpoint, String bucketName, String bucketFolder, T subTaskType) {
        super(logWrapper, false, s3Endpoint.getEndpointUrl(), s3Endpoint.getRegion(), s3Endpoint.getCredentials().getAccessKeyId(), s3Endpoint.getCredentials().getSecretAccessKey(), bucketName, bucketFolder, subTaskType.getRootFolder(), subTaskType.getFolders());
        this.subTaskType = subTaskType;
        this.lob = subTaskType instanceof SubTaskLob;
    }

    /**
     * Returns null for any other kind of sub-task, so callers must check the result. For objects
     * and units, the bucket folder is the endpoint's folder followed by the sub-task folders. LOBs
     * take both the bucket and the folder from S3Tools' LOB helpers.
     */
    public static S3VerifyUploadingTask getInstance(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskFolders subTaskType) {
        S3VerifyUploadingTask s3VerifyUploadingTask = null;
        if (subTaskType instanceof SubTaskObject || subTaskType instanceof SubTaskUnit) {
            String bucketFolder = S3Tools.createBucketFolder(Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(subTaskType.getFolders())).toArray(String[]::new));
            s3VerifyUploadingTask = new S3VerifyUploadingTask<>(logWrapper, s3Endpoint, s3Endpoint.getBucketName(), bucketFolder, subTaskType);
        } else if (subTaskType instanceof SubTaskLob) {
            s3VerifyUploadingTask = new S3VerifyUploadingTask<>(logWrapper, s3Endpoint, S3Tools.getLOBBucketName(s3Endpoint), S3Tools.getLOBBucketFolder(s3Endpoint, subTaskType.getFolders()), subTaskType);
        }
        return s3VerifyUploadingTask;
    }

    protected T getSubTaskType() {
        return this.subTaskType;
    }

    public void executeVerify() {
        try {
            // Errors are only logged, so a failed check leaves progress at its previous value.
            this.processData();
        } catch(Exception e) {
            this.getLogWrapper().writeError(e);
        }
    }

    @Override
    public String getSubTaskId() {
        return this.getSubTaskType().getSubTaskId();
    }

    @Override
    protected void doProcess() throws Exception {
        double progress;
        if (!this.lob) {
            // Non-LOB sub-tasks are checked against a list of expected file names, not by listing
            // the folder.
            progress = this.getProgressUnitFromS3();
        } else {
            progress = this.getProgressLobs();
        }
        // Capped at 1 because a listing can return more objects than expected. For example, 1200
        // objects against 1000 expected gives 1.2, which is stored as 1.
        this.progress = progress > 1 ? 1 : progress;
    }

    @Override
    protected void printToLog(String action, String bucketName, String bucketObject, long objectLength) {
        this.getLogWrapper().writeInfo("[%s] %s 'VERIFY' backet folder %s '%s/%s'", this.getSubTaskType().getSubTaskId(), action, this.getNameService(), bucketName, this.getBucketFolder());
    }

    @Override
    public double getProgress() {
        return this.progress;
    }

    @Deprecated
    private double getProgressUnit() throws IOException {
        // counts[0] is the number of files visited and counts[1] the number found in the bucket.
        // An array is used so the anonymous visitor can update them.
        final int[] counts = new int[] {0, 0};
        Path path = this.getFilesTools().getPathFile();
        if (Files.exists(path)) {
            SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
                // The S3 folder for files in the directory currently being walked. It is
                // recomputed on entry to and exit from each directory.
                private String bucketFolder = null;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (this.isTerminate(dir)) {
                        return FileVisitResult.TERMINATE;
                    }

                    this.makeBucketName(true, dir);

                    return super.preVisitDirectory(dir, attrs);
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (this.isTerminate(file)) {
                        return FileVisitResult.TERMINATE;
                    }

                    try {
                        counts[0]++;
                        String fileName = S3Tools.createBucketFolder(this.bucketFolder, file.getFileName().toString());
                        boolean exists = S3VerifyUploadingTask.this.getAmazonS3().doesObjectExist(S3VerifyUploadingTask.this.getBucketName(), fileName);
                        if (exists) {
                            counts[1]++;
                        }
                    } catch (AmazonClientException e) {
                        // Wrapped because visitor methods may throw only IOException, and
                        // walkFileTree passes it on to the caller.
                        throw new IOException(e);
                    }

                    return super.visitFile(file, attrs);
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (this.isTerminate(dir)) {
                        return FileVisitResult.TERMINATE;
                    }

                    // On leaving a directory, the folder is reset to the parent's, so later
                    // sibling files get the right key. At the root, getBucketFolders returns null
                    // and the previous value is kept.
                    this.makeBucketName(false, dir);

                    return super.postVisitDirectory(dir, exc);
                }

                private boolean isTerminate(Path path) {
                    return S3VerifyUploadingTask.this.isStopping(this.bucketFolder, path.toAbsolutePath().toString());
                }

                private void makeBucketName(boolean preVisit, Path dir) {
                    String bucketFolder = S3VerifyUploadingTask.this.getBucketFolders(preVisit, dir);
                    if (bucketFolder != null) {
                        this.bucketFolder = bucketFolder;
                    }
                }
            };
            Files.walkFileTree(path, visitor);
        }
        return counts[0] != 0 ? (double) counts[1] / (double)counts[0] : (double) 0;
    }

    private double getProgressUnitFromS3() throws IOException {
        final SubTaskUnit subTaskUnit = (SubTaskUnit)this.subTaskType;
        final int[] counts = new int[] {0, 0};
        // The expected set is the unit's data files plus the copy SQL and manifest names. The
        // filter counts every name it checks into counts[0] and keeps only those found, so count()
        // is the number found. Example: 4 data files plus the 2 extra names give 6 checks, and 3
        // found yield 0.5.
        counts[1] = (int) Stream.concat(Arrays.stream(subTaskUnit.getFiles()), Stream.of(ExtractorUtils.getCopySqlName(), ExtractorUtils.getManifestName()))
                .filter(name -> {
                    counts[0]++;
                    String fileName = S3Tools.createBucketFolder(this.getBucketFolder(), name);
                    boolean exists = this.getAmazonS3().doesObjectExist(this.getBucketName(), fileName);
                    return exists;
                })
                .count();
        return counts[0] != 0 ? (double) counts[1] / (double)counts[0] : (double) 0;
    }

    private double getProgressLobs() {
        // The first page of objects whose keys start with the bucket folder.
        ObjectListing objects = this.getAmazonS3().listObjects(this.getBucketName(), this.getBucketFolder());
        int count = objects.getObjectSummaries().size();
        if (count != 0) {
            int tempCount = 0;
            // Keeps requesting the next batch and adding its size until a batch comes back empty.
            // Example: pages of 1000, 500 and then 0 give 1500, which against 3000 expected LOBs
            // is 0.5.
            do {
                objects = this.getAmazonS3().listNextBatchOfObjects(objects);
                tempCount = objects.getObjectSummaries().size();
                count += tempCount;
            } while (tempCount != 0);

            long total = ((SubTaskLob)this.subTaskType).getCount();
            return total != 0 ? ((double) count / (double) total) : (double) 0;
        } else {
            // An empty first page means nothing has been uploaded, so 0 is returned without paging
            // further.
            return (double) 0;
        }
    }
}
