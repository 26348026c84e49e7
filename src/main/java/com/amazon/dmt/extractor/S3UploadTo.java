/*
 * Uploads local files to an S3 bucket as a Callable whose Boolean result is the upload outcome.
 * The work is handed to S3Tools helpers. The first constructor takes a TransferManager and a file
 * list that is resolved against a root folder. The second takes a plain AmazonS3 client and
 * exactly one file. call() chooses the path by which client is non-null and, for the
 * TransferManager, by how many files were given.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.Log;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class S3UploadTo implements Callable<Boolean> {
    private final TransferManager transferManager;
    private final AmazonS3 amazonS3;
    private final String bucketName;
    private final String bucketFolder;
    private final Path rootFolder;
    private final List<File> files;
    private final S3Progress uploadingProgress;
    private final S3PrintToLog printToLog;

    S3UploadTo(TransferManager transferManager, String bucketName, String bucketFolder, Path rootFolder, List<File> files, S3Progress uploadingProgress, S3PrintToLog printToLog) {
        this.transferManager = transferManager;
        // The other client is left null here and in the other constructor, because call() decides
        // which path to take by checking which client is non-null.
        this.amazonS3 = null;
        this.bucketName = bucketName;
        this.bucketFolder = bucketFolder;
        this.rootFolder = rootFolder;
        this.files = files;
        this.uploadingProgress = uploadingProgress;
        this.printToLog = printToLog;
    }

    S3UploadTo(AmazonS3 amazonS3, String bucketName, String bucketFolder, File file, S3Progress uploadingProgress, S3PrintToLog printToLog) {
        this.transferManager = null;
        this.amazonS3 = amazonS3;
        this.bucketName = bucketName;
        this.bucketFolder = bucketFolder;
        this.rootFolder = null;
        // The single file is wrapped in a one-element list so that call() can read it with get(0),
        // just as the TransferManager path does.
        this.files = new ArrayList<>(1);
        this.files.add(file);
        this.uploadingProgress = uploadingProgress;
        this.printToLog = printToLog;
    }

    @Override
    public Boolean call() throws Exception {
        if (this.transferManager != null) {
            // An empty list uploads the whole root folder as a directory. Exactly one file is put
            // straight under the bucket folder. Two or more files go through the list upload,
            // relative to the root folder.
            if (this.files.isEmpty()) {
                return S3Tools.uploadDirectory(this.transferManager, this.bucketName, this.bucketFolder, this.rootFolder.toFile(), this.uploadingProgress, this.printToLog);
            } else if (this.files.size() == 1) {
                File file = this.files.get(0);
                // The object key is built only from the bucket folder and the file's last name
                // component, so subfolders between the root and the file do not appear in the key.
                String objectKey = S3Tools.createBucketFolder(this.bucketFolder, file.getName());
                return S3Tools.putObject(this.transferManager, this.bucketName, objectKey, file, this.uploadingProgress, this.printToLog);
            } else {
                return S3Tools.uploadFileList(this.transferManager, this.bucketName, this.bucketFolder, this.rootFolder.toFile(), this.files, this.uploadingProgress, this.printToLog);
            }
        } else if (this.amazonS3 != null) {
            File file = this.files.get(0);
            String objectKey = S3Tools.createBucketFolder(this.bucketFolder, file.getName());
            return S3Tools.putObject(this.amazonS3, this.bucketName, objectKey, file, this.uploadingProgress, this.printToLog);
        } else {
            // This is reached only when both clients are null. A new NullPointerException is
            // passed to the log to supply a stack trace, and failure is reported as false instead
            // of being thrown.
            Log.writeError("Neither transferManager nor amazonS3 objects are initialized", new NullPointerException());
            return false;
        }
    }
}
