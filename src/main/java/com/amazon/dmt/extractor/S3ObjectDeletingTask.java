/*
 * Deletes objects from an S3 or Snowball bucket for a sub-task: either the named objects under the
 * sub-task's bucket folder, or every object under that folder when no names are given. The static
 * factories take the URL and credentials of the endpoint or of its Snowball, and they build the
 * bucket folder from the endpoint's folder followed by the sub-task's folders. doProcess takes the
 * names from the sub-task and passes them to walkFiles, which counts successful deletions. Each
 * deletion goes through S3Tools.deleteObject with a logging callback, and progress is all or
 * nothing.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class S3ObjectDeletingTask<T extends SubTaskFolders> extends S3UploadingTaskV2 {

    /**
     * The type is generic so that subclasses get their own sub-task type back; doProcess and
     * printToLog branch on its runtime class.
     */
    private final T subTaskType;

    protected S3ObjectDeletingTask(LogWrapper logWrapper, boolean isSnowball, String serviceEndpoint, String signingRegion,
                                   String accessKey, String secretKey, String bucketName, String bucketFolder, String rootFolder, String[] folders,
                                   T subTaskType) {
        super(logWrapper, isSnowball, serviceEndpoint, signingRegion, accessKey, secretKey, bucketName, bucketFolder, rootFolder, folders);
        this.subTaskType = subTaskType;
    }

    public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskObject subTaskObject) {
        return getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), s3Endpoint.getCredentials(), subTaskObject);
    }

    public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskProperty subTaskProperty) {
        return getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), s3Endpoint.getCredentials(), subTaskProperty);
    }

    public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskObject subTaskObject) {
        return getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), s3Endpoint.getSnowball().getCredentials(),
                subTaskObject);
    }

    public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, SubTaskProperty subTaskProperty) {
        return getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), s3Endpoint.getSnowball().getCredentials(),
                subTaskProperty);
    }

    /**
     * The endpoint's folder comes first, then each sub-task folder in order: folder 'exp' with
     * folders {'db','t1'} gives createBucketFolder('exp','db','t1').
     */
    private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint,
                                                 String serviceEndpoint, Credentials credentials, SubTaskObject subTaskObject) {
        return new S3ObjectDeletingTask<>(logWrapper, isSnowball, serviceEndpoint, s3Endpoint.getRegion(), credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(), s3Endpoint.getBucketName(),
                S3Tools.createBucketFolder(Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(subTaskObject.getFolders()))
                        .toArray(String[]::new)), subTaskObject.getRootFolder(), subTaskObject.getFolders(), subTaskObject);
    }

    private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint,
                                                 String serviceEndpoint, Credentials credentials, SubTaskProperty subTaskProperty) {
        return new S3ObjectDeletingTask<>(logWrapper, isSnowball, serviceEndpoint, s3Endpoint.getRegion(), credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(), s3Endpoint.getBucketName(),
                S3Tools.createBucketFolder(Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(subTaskProperty.getFolders()))
                        .toArray(String[]::new)), subTaskProperty.getRootFolder(), subTaskProperty.getFolders(), subTaskProperty);
    }

    protected T getSubTaskType() {
        return subTaskType;
    }

    @Override
    public String getSubTaskId() {
        return getSubTaskType().getSubTaskId();
    }

    @Override
    protected void doProcess() throws Exception {
        // Only SubTaskObject and SubTaskProperty are handled, and any other type deletes nothing;
        // an object's file list or a property's key becomes the names, and an empty or null list
        // deletes the whole folder.
        if (subTaskType instanceof SubTaskObject) {
            walkFiles(getFilesTools().getPathFile(), ((SubTaskObject) subTaskType).getFiles());
        } else if (subTaskType instanceof SubTaskProperty) {
            walkFiles(getFilesTools().getPathFile(), ((SubTaskProperty) subTaskType).getKey());
        }
    }

    @Override
    public double getProgress() {
        // Reports 1 only once the state is COMPLETED and 0 before that, so callers never see
        // partial progress.
        return getState() == ProcessingState.COMPLETED ? 1.D : 0.D;
    }

    /**
     * Returns how many objects were actually deleted: for names {'a','b'} where deleting 'b'
     * returns false, the result is 1.
     */
    protected long walkFiles(Path path, final String... filesNames) throws Exception {
        long result = 0;
        String bucketFolder = getBucketFolders(true, path);
        if (filesNames == null || filesNames.length == 0) {
            result = deleteFolder(bucketFolder);
        } else {
            for (String fileName : filesNames) {
                //skip deletion while stopping
                if (isStopping(bucketFolder, fileName)) {
                    continue;
                }
                if (deleteObject(S3Tools.createBucketFolder(bucketFolder, fileName))) {
                    result++;
                }
            }
        }
        return result;
    }

    protected final long deleteFolder(String bucketFolderPar) {
        long result = 0;
        // The trailing slash limits the prefix to this folder: 'x/y' lists 'x/y/...' but not
        // 'x/yz/...'.
        String bucketFolder = bucketFolderPar + "/";
        ObjectListing objectListing = getAmazonS3().listObjects(getBucketName(), bucketFolder);
        while (true) {
            for (final S3ObjectSummary summary : objectListing.getObjectSummaries()) {
                String objectKey = summary.getKey();
                // A key outside the prefix is logged as a warning, left in place and not counted.
                if (!objectKey.startsWith(bucketFolder)) {
                    printToLog("WARNING: Trying to delete file from another unit -> ", getBucketName(), objectKey);
                    continue;
                }
                if (deleteObject(objectKey)) {
                    result++;
                }
            }
            // Listings come in pages, and listNextBatchOfObjects is followed while the result is
            // truncated so that every key under the prefix is visited.
            if (objectListing.isTruncated()) {
                objectListing = getAmazonS3().listNextBatchOfObjects(objectListing);
            } else {
                break;
            }
        }
        return result;
    }

    protected final boolean deleteObject(String objectKey) {
        return S3Tools.deleteObject(getAmazonS3(), getBucketName(), objectKey, getPrintToLog());
    }

    protected final S3PrintToLog getPrintToLog() {
        // Adapts the four-argument logging callback to the three-argument printToLog, dropping the
        // object length.
        return (string, bucketName, objectKey, objectLength) -> printToLog(string, bucketName, objectKey);
    }

    @Override
    protected void printToLog(String string, String bucketName, String objectKey, long objectLength) {
        // The message names the out folder by default, or the comma-joined file list for a
        // SubTaskObject.
        String message = getFilesTools().getOutFolder();
        if (subTaskType instanceof SubTaskObject) {
            message = Stream.of(((SubTaskObject) getSubTaskType()).getFiles()).collect(Collectors.joining(","));
        }
        getLogWrapper().writeInfo("[%s] %s 'DELETE' files [%s] from %s '%s/%s'", getSubTaskType().getSubTaskId(), string, message, getNameService(),
                bucketName, objectKey);
    }

    protected void printToLog(String string, String bucketName, String objectKey) {
        getLogWrapper().writeInfo("[%s] %s 'DELETE' file from %s '%s/%s'", getSubTaskType().getSubTaskId(), string, getNameService(), bucketName,
                objectKey);
    }
}
