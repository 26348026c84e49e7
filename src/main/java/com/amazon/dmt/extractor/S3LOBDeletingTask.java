/*
 * Deletes a sub-task's LOB folder from S3 or from a Snowball endpoint. The two public factories
 * take the endpoint URL and credentials either from the S3Endpoint itself or from its Snowball
 * settings. getInstance then resolves the region, LOB bucket name and LOB bucket folder and passes
 * them to the superclass constructor. doProcess walks files from the superclass's file path, and
 * the overrides make logging and bucket-folder lookup independent of individual objects.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

import java.nio.file.Path;

public class S3LOBDeletingTask extends S3ObjectDeletingTask<SubTaskLob> {

    protected S3LOBDeletingTask(final LogWrapper logWrapper,
                                final boolean isSnowball,
                                final String serviceEndpoint,
                                final String signingRegion,
                                final String accessKey,
                                final String secretKey,
                                final String bucketName,
                                final String bucketFolder,
                                final String rootFolder,
                                final String[] folders,
                                final SubTaskLob subTaskLob) {

        super(logWrapper, isSnowball, serviceEndpoint, signingRegion, accessKey, secretKey, bucketName, bucketFolder, rootFolder, folders, subTaskLob);
    }

    /**
     * Plain S3 variant: isSnowball is false, and the top-level endpoint URL and credentials are
     * used.
     */
    public static S3UploadingTaskV2 getInstanceS3(final LogWrapper logWrapper,
                                                  final S3Endpoint s3Endpoint,
                                                  final SubTaskLob subTaskLob) {

        return getInstance(logWrapper,
                false,
                s3Endpoint,
                s3Endpoint.getEndpointUrl(),
                s3Endpoint.getCredentials(),
                subTaskLob);
    }

    /**
     * Snowball variant: isSnowball is true. getSnowball() must be non-null, or reading its URL
     * throws NullPointerException.
     */
    public static S3UploadingTaskV2 getInstanceSnowball(final LogWrapper logWrapper,
                                                        final S3Endpoint s3Endpoint,
                                                        final SubTaskLob subTaskLob) {

        return getInstance(logWrapper,
                true,
                s3Endpoint,
                s3Endpoint.getSnowball().getEndpointUrl(),
                s3Endpoint.getSnowball().getCredentials(),
                subTaskLob);
    }

    private static S3UploadingTaskV2 getInstance(final LogWrapper logWrapper,
                                                 final boolean isSnowball,
                                                 final S3Endpoint s3Endpoint,
                                                 final String endpointUrl,
                                                 final Credentials credentials,
                                                 final SubTaskLob subTaskLob) {

        // The sub-task's folders are used twice: by S3Tools to derive the bucket folder, and
        // passed directly as the folders argument.
        return new S3LOBDeletingTask(logWrapper,
                isSnowball,
                endpointUrl,
                s3Endpoint.getRegion(),
                credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(),
                S3Tools.getLOBBucketName(s3Endpoint),
                S3Tools.getLOBBucketFolder(s3Endpoint, subTaskLob.getFolders()),
                subTaskLob.getRootFolder(),
                subTaskLob.getFolders(),
                subTaskLob);
    }

    SubTaskLob getSubTaskLob() {
        return super.getSubTaskType();
    }

    @Override
    protected void doProcess() throws Exception {
        // Starts the superclass file walk at the path held by its file tools.
        super.walkFiles(super.getFilesTools().getPathFile());
    }

    @Override
    protected void printToLog(String string, String bucketName, String objectKey, long objectLength) {
        // Drops the object length and delegates to the three-argument form, so both variants write
        // the same line.
        printToLog(string, bucketName, objectKey);
    }

    @Override
    protected void printToLog(String string, String bucketName, String objectKey) {
        // Writes a line such as "[id] <text> 'DELETE' folder [folder] from <service>
        // 'bucket/key'".
        super.getLogWrapper().writeInfo("[%s] %s 'DELETE' folder [%s] from %s '%s/%s'",
                getSubTaskLob().getSubTaskId(), string, getSubTaskLob().getFolder(), super.getNameService(), bucketName, objectKey);
    }

    @Override
    protected String getBucketFolders(boolean preVisitDirectory, Path path) {
        return super.getBucketFolder();
    }
}
