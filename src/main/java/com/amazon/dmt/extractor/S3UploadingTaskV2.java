/*
 * Base class for tasks that connect to an S3 or Snowball endpoint, check that the target bucket
 * exists, and then run the subclass's doProcess. processData creates the client and calls
 * doProcess. Whenever a client was created, it then shuts the client down and logs "Finish", so
 * getAmazonS3 is meant to be used inside doProcess. Subclasses call isStopping(bucketFolder,
 * fileName) between items to honour a stop request and keep the processing time current. The
 * endpoint, region and keys are kept so that Snowball appliances can also be locked and unlocked
 * with the same credentials.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;
import com.amazonaws.services.s3.AmazonS3;

import java.nio.file.Path;

public abstract class S3UploadingTaskV2 extends ScheduledTask {
    private final LogWrapper logWrapper;
    private final boolean isSnowball;
    private final String nameService;
    private final String serviceEndpoint;
    private final String signingRegion;
    private final String accessKey;
    private final String secretKey;
    private final String bucketName;
    private final String bucketFolder;
    private final FilesTools filesTools;
    /**
     * Number of name elements in the root path. getBucketFolders subtracts it to find the part of
     * a directory path that lies below the root.
     */
    private final int rootNameCount;

    /**
     * Assigned on each processData call and null before the first one.
     */
    private AmazonS3 amazonS3;

    protected S3UploadingTaskV2(
            LogWrapper logWrapper,
            boolean isSnowball,
            String serviceEndpoint,
            String signingRegion,
            String accessKey,
            String secretKey,
            String bucketName,
            String bucketFolder,
            String rootFolder,
            String... folders) {
        super();
        this.logWrapper = logWrapper;
        this.isSnowball = isSnowball;
        // Label used only in log lines and error text.
        this.nameService = isSnowball ? "Snowball" : "S3";
        this.serviceEndpoint = serviceEndpoint;
        this.signingRegion = signingRegion;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucketName = bucketName;
        this.bucketFolder = bucketFolder;
        this.filesTools = new FilesTools(this.logWrapper, rootFolder, folders);
        this.rootNameCount = this.filesTools.getPathFile().getNameCount();
    }

    final LogWrapper getLogWrapper() {
        return logWrapper;
    }

    public final boolean isSnowball() {
        return isSnowball;
    }

    protected final String getNameService() {
        return nameService;
    }

    protected final FilesTools getFilesTools() {
        return filesTools;
    }

    protected final String getBucketName() {
        return bucketName;
    }

    protected final String getBucketFolder() {
        return bucketFolder;
    }

    protected final AmazonS3 getAmazonS3() {
        return amazonS3;
    }

    @Override
    final void processData() throws Exception {
        printToLog("Start", this.getBucketName(), this.getBucketFolder(), 0);

        // A stop requested before connecting returns here without creating a client, so this path
        // logs Start and Stopped but no Finish.
        if (isStopping()) {
            this.printToLog("Stopped", this.getBucketName(), this.getBucketFolder(), 0);
            this.setStopped(true);
            return;
        }

        try {
            this.amazonS3 = S3Tools.getAmazonS3(this.serviceEndpoint, this.signingRegion, this.accessKey, this.secretKey, this.isSnowball());
            this.getLogWrapper().writeInfo("Connect to endpoint%s'%s', region '%s'", this.isSnowball() ? " snowball " : " ", this.serviceEndpoint, this.signingRegion);
            if (S3Tools.doesBucketExist(this.getAmazonS3(), this.getBucketName(), this.isSnowball())) {
                this.doProcess();
            } else {
                this.printToLog("Error", this.getBucketName(), this.getBucketFolder(), 0);
                // A missing bucket is reported as an exception, so the task ends as FAILED in
                // ScheduledTask.run rather than completing with nothing done.
                throw new DmtExtractorException(String.format("S3 uploading task: The target bucket '%s' doesn't exist in %s.", this.getBucketName(), this.getNameService()));
            }
        } finally {
            // The field is still null if creating the client threw, so only a client that was
            // actually opened is shut down.
            if (this.getAmazonS3() != null) {
                this.getAmazonS3().shutdown();
            }
            this.printToLog("Finish", this.getBucketName(), this.getBucketFolder(), 0);
        }
    }

    public abstract String getSubTaskId();

    protected abstract void doProcess() throws Exception;

    protected abstract void printToLog(String action, String bucketName, String bucketObject, long objectLength);

    protected final boolean isStopping(String bucketFolder, String fileName) {
        if (this.isStopping()) {
            // Logs the key of the item being skipped, built from the given folder and file name.
            // It then marks the task stopped so that run() reports STOPPED.
            this.printToLog("Stopped", this.getBucketName(), S3Tools.createBucketFolder(bucketFolder, fileName), 0);
            this.setStopped(true);
            return true;
        } else {
            // When no stop is pending, the time since the last stamp is added to the processing
            // time, so long item loops keep it current.
            updateProcessingTime();
            return false;
        }
    }

    @Deprecated
    protected String getBucketFolders(boolean preVisit, Path dir) {
        // Example: with root /a/b/c (3 names), entering /a/b/c/d/e gives 5-3=2 and [bucketFolder,
        // d, e]. Leaving that directory counts 4 and gives [bucketFolder, d]. Leaving the root
        // itself gives -1 and returns null.
        int realNameCount = dir.getNameCount() - (preVisit ? 0 : 1);
        int count = realNameCount - this.rootNameCount;
        if (count >= 0) {
            // bucket folder first, then the path parts below the root folder
            String[] dirs = new String[count + 1];
            dirs[0] = this.getBucketFolder();
            for (int index = this.rootNameCount; index < realNameCount; index++) {
                dirs[index - this.rootNameCount + 1] = dir.getName(index).toString();
            }
            return S3Tools.createBucketFolder(dirs);
        }
        return null;
    }

    public final void lockAppliance(String volumeName, String applianceIP) {
        // Does nothing for plain S3 targets; only Snowball appliances are locked, and
        // unlockAppliance below follows the same rule.
        if (this.isSnowball()) SnowballTools.lockAppliance(this.serviceEndpoint, this.signingRegion, this.accessKey, this.secretKey, this.getBucketName(), volumeName, applianceIP);
    }

    public final void unlockAppliance(String volumeName, String applianceIP) {
        if (this.isSnowball()) SnowballTools.unlockAppliance(this.serviceEndpoint, this.signingRegion, this.accessKey, this.secretKey, this.getBucketName(), volumeName, applianceIP);
    }
}
