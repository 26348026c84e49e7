/*
 * Builds a task that deletes one unit's objects, with factories choosing either the S3 endpoint or
 * the isSnowball endpoint and credentials. The task's bucket folder is the endpoint's bucketFolder
 * joined with the unit's folders. Processing walks the files under the unit's local path, and
 * every log line goes out at info level without the byte length.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

import java.util.stream.Stream;

public class S3UnitDeletingTask extends S3ObjectDeletingTask<SubTaskUnit> {
	
	protected S3UnitDeletingTask(LogWrapper logWrapper, boolean isSnowball, String serviceEndpoint, String signingRegion,
			String accessKey, String secretKey, String bucketName, String bucketFolder, String rootFolder,
			String[] folders, SubTaskUnit subTaskUnit) {
		
		super(logWrapper, isSnowball, serviceEndpoint, signingRegion, accessKey, secretKey, bucketName, bucketFolder, rootFolder, folders,
				subTaskUnit);
	}
	
	public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint,
			SubTaskUnit subTaskUnit) {
		
		return 
			getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), 
					s3Endpoint.getCredentials(), subTaskUnit);
	}
	
	public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint,
			SubTaskUnit subTaskUnit) {
		
		return 
			getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), 
					s3Endpoint.getSnowball().getCredentials(), subTaskUnit);
	}	
	
	private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, 
			S3Endpoint s3Endpoint, String endpointUrl, Credentials credentials, SubTaskUnit subTaskUnit) {
		
		// With bucketFolder "exp" and unit folders "db", "t1", the task's folder is "exp/db/t1";
		// empty or null segments drop out.
		return new S3UnitDeletingTask(
				logWrapper,
				isSnowball,
				endpointUrl,
				s3Endpoint.getRegion(),
				credentials.getAccessKeyId(),
				credentials.getSecretAccessKey(),
				s3Endpoint.getBucketName(),
				S3Tools.createBucketFolder(Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(subTaskUnit.getFolders()))
									.toArray(String[]::new)),
				subTaskUnit.getRootFolder(),
				subTaskUnit.getFolders(),
				subTaskUnit);
	}
	
	
	private SubTaskUnit getSubTaskUnit() {
		return super.getSubTaskType();
	}	
	
	@Override
	protected void doProcess() throws Exception {
		// The walk starts at the local path held by the files tools.
		walkFiles(getFilesTools().getPathFile());
	}

	
	@Override
	protected void printToLog(String string, String bucketName, String objectKey, long objectLength) {
		// The length is dropped, and the three-argument form writes the line.
		printToLog(string, bucketName, objectKey);
	}
	
	@Override
	protected void printToLog(String string, String bucketName, String objectKey) {
		// The subtask id and unit folder come from this task's SubTaskUnit.
		getLogWrapper()
			.writeInfo("[%s] %s 'DELETE' unit [%s] from %s '%s/%s'", 
				getSubTaskUnit().getSubTaskId(), string, getSubTaskUnit().getUnitFolder(), getNameService(), bucketName, objectKey);
	}
}
