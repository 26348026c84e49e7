/*
 * Uploads one unit's files to S3 or to an isSnowball endpoint, with factories picking the endpoint
 * and credentials and joining the endpoint's bucketFolder with the unit's folders. doProcess lists
 * the unit's files plus the manifest and copy-SQL names, fills two lists and gets back a byte
 * total. It stores that total in the shared S3Progress and only then creates a TransferManager and
 * uploads. The manager is shut down whether or not the upload succeeds.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class S3UnitUploadingTask extends S3ObjectUploadingTask<SubTaskUnit> {

	/**
	 * Passed through to manifest creation together with the bucket name, the folder and the unit
	 * files.
	 */
	private final boolean mandatory;
	
	protected S3UnitUploadingTask(LogWrapper logWrapper, boolean isSnowball, S3Endpoint s3Endpoint, 
			String serviceEndpoint, String signingRegion, String accessKey,	String secretKey, String bucketName, 
			String bucketFolder, String rootFolder, String[] folders, SubTaskUnit subTaskUnit, boolean mandatory) {
		
		super(logWrapper, isSnowball, serviceEndpoint, signingRegion, accessKey, secretKey, bucketName, bucketFolder, rootFolder, 
				folders, subTaskUnit);
		
		this.mandatory = mandatory;
	}
	
	public static S3UploadingTaskV2 getInstanceS3(LogWrapper logWrapper, S3Endpoint s3Endpoint, 
			SubTaskUnit subTaskUnit, boolean mandatory) {
		
		return 
			getInstance(logWrapper, false, s3Endpoint, s3Endpoint.getEndpointUrl(), 
					s3Endpoint.getCredentials(), subTaskUnit, mandatory);
	}
	
	public static S3UploadingTaskV2 getInstanceSnowball(LogWrapper logWrapper, S3Endpoint s3Endpoint, 
			SubTaskUnit subTaskUnit, boolean mandatory) {
		
		return 
				getInstance(logWrapper, true, s3Endpoint, s3Endpoint.getSnowball().getEndpointUrl(), 
						s3Endpoint.getSnowball().getCredentials(), subTaskUnit, mandatory);		
	}	
	
	private static S3UploadingTaskV2 getInstance(LogWrapper logWrapper, boolean isSnowball, 
			S3Endpoint s3Endpoint, String endpointUrl, Credentials credentials,
			SubTaskUnit subTaskUnit, boolean mandatory) {
		
		// The bucket folder joins the endpoint's folder and the unit's folders, so "exp" with
		// "db", "t1" gives "exp/db/t1".
		return new S3UnitUploadingTask(
				logWrapper,
				isSnowball,
				s3Endpoint,
				endpointUrl,
				s3Endpoint.getRegion(),
				credentials.getAccessKeyId(),
				credentials.getSecretAccessKey(),
				s3Endpoint.getBucketName(),
				S3Tools.createBucketFolder(Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(subTaskUnit.getFolders()))
									.toArray(String[]::new)),
				subTaskUnit.getRootFolder(),
				subTaskUnit.getFolders(),
				subTaskUnit, 
				mandatory);
	}
	
	
	public SubTaskUnit getSubTaskUnit() {
		return super.getSubTaskType();
	}
	
	@Override
	public double getProgress() {
		return super.getProgress();
	}
	
	@Override
	protected void doProcess() throws Exception {
		TransferManager transferManager = null;
		
		try {
			// The manifest and copy-SQL names follow the unit's own files, so they are gathered
			// and uploaded along with them.
			String[] fileNames = Stream.concat(
					Stream.of(getSubTaskUnit().getFiles()), 
					Stream.of(getManifestName(), ExtractorUtils.getCopySqlName())
				).toArray(String[]::new);
			
			Path rootFolder = getFilesTools().getPathFile();
			String bucketFolder = getBucketFolders(true, rootFolder);
			
			List<File> files = new ArrayList<>();
			List<File> files16 = new ArrayList<>();
			
			long totalBytesToTransfer = addFilesToLists(files, files16, rootFolder, fileNames);
			// The total is set before any transfer starts, so the byte counts added during upload
			// are counted against it.
			getS3Progress().setTotalBytesToTransfer(totalBytesToTransfer);

			transferManager = createTransferManager();
			uploadTo(getAmazonS3(), transferManager, getBucketName(), bucketFolder, files, files16, rootFolder, getS3Progress());
			
		} finally {
			if (transferManager != null) {
				// The null check covers a failure before the manager was created; shutdownNow then
				// stops the manager even when the upload throws.
				transferManager.shutdownNow();
			}
		}
	}	
	
	
	@SuppressWarnings("unused")
	private void createManifest() throws IOException {
		// No manifest is written when isStopping holds for the bucket folder and manifest name.
		if (isStopping(getBucketFolder(), getManifestName())) {
			return;
		}
		
		ExtractorUtils.createManifest(getFilesTools().getPathFile(getManifestName()),
				mandatory, getBucketName(), getBucketFolder(), getSubTaskUnit().getFiles());
	}	
	
	private String getManifestName() {
		return ExtractorUtils.getManifestName();
	}	
	
	
	@Override
	protected void printToLog(String string, String bucketName, String objectKey, long objectLength) {
		// Logged at debug level, with the length shown through getByteOrHash.
		getLogWrapper()
			.writeDebug("[%s] %s 'UPLOAD' unit [%s] to %s '%s/%s' (%s)", 
				getSubTaskUnit().getSubTaskId(), string, getSubTaskUnit().getUnitFolder(), getNameService(), bucketName, objectKey, getByteOrHash(objectLength));
	}
	
}
