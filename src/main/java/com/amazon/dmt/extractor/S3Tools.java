/*
 * Builds S3 paths and clients, then lists, deletes and uploads objects. The path helpers turn
 * endpoint settings into bucket names and key prefixes, and getAmazonS3 builds the client that the
 * other methods use. Uploads take one of two routes: a TransferManager for files, byte arrays,
 * directories and file lists, or manual multipart calls on AmazonS3 for a single file. Every
 * upload route adds bytes to the caller's S3Progress as increments, so one S3Progress can sum
 * several transfers. Each route also reports its stages through an optional S3PrintToLog, and
 * TransferManager uploads are polled once a second until done.
 */
package com.amazon.dmt.extractor;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

abstract class S3Tools {

	//5M (multipart upload. minPartSize = 5242880).
	private static final long PARTSIZE = 5242880;
	
	
	static String getFullBucketName(String...names) {
		return
			Stream.concat(Stream.of("s3:/"), Stream.of(names))
				.filter(string -> string != null && !string.isEmpty())
				.collect(Collectors.joining("/"));
	}

	/**
	 * Joins only the non-null, non-empty segments, so ("exp", "", null, "t1") gives "exp/t1" and
	 * all-empty input gives "".
	 */
	static String createBucketFolder(String...folders) {
		return
			Stream.of(folders)
				.filter(string -> string != null && !string.isEmpty())
				.collect(Collectors.joining("/"));
	}

	
	//lobS3BucketName or bucketName
	static String getLOBBucketName(S3Endpoint s3Endpoint) {
		String lobBucketFolder = s3Endpoint.getLobS3BucketName();

		if (lobBucketFolder != null && !lobBucketFolder.isEmpty()) {
			String[] split = 
				Stream.of(lobBucketFolder.split("/"))
					.filter(string -> !string.isEmpty() && !string.equalsIgnoreCase("s3:"))
					.toArray(String[]::new);

			return split[0];
		}
		
		// Without a LOB bucket name, the main bucket is used.
		return s3Endpoint.getBucketName();
	}		


	//lobS3BucketFolder or bucketFolder
	static String getLOBBucketFolder(S3Endpoint s3Endpoint, String...folders) {
		String lobBucketFolder = s3Endpoint.getLobS3BucketFolder();

		if (lobBucketFolder != null && !lobBucketFolder.isEmpty()) {
			String bucketName = getLOBBucketName(s3Endpoint);
			String[] split = 
				Stream.of(lobBucketFolder.split("/"))
					.filter(string -> !string.isEmpty() && !string.equalsIgnoreCase("s3:") && !string.equals(bucketName))
					.toArray(String[]::new);

			return createBucketFolder(Stream.concat(Stream.of(split), Stream.of(folders)).toArray(String[]::new));
		}

		// Otherwise the endpoint's bucketFolder is the prefix, so "exp" with "t1" gives "exp/t1".
		return createBucketFolder(Stream.concat(Stream.of(s3Endpoint.getBucketFolder()), Stream.of(folders)).toArray(String[]::new));
	}	

	
	protected static AmazonS3 getAmazonS3(String serviceEndpoint, String signingRegion,
									 		String accessKey, String secretKey, boolean isSnowball) {
		String se = serviceEndpoint.startsWith("http") ? serviceEndpoint : String.join("", "http://", serviceEndpoint);
		
		AmazonS3ClientBuilder amazonS3ClientBuilder = 
			AmazonS3ClientBuilder
				.standard()
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(se, signingRegion))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
		
		// Only clients built with isSnowball send requests without chunked encoding; both kinds
		// get the same endpoint and static credentials.
		if (isSnowball) {
			amazonS3ClientBuilder.disableChunkedEncoding();
		}
		
		return amazonS3ClientBuilder.build();
	}
	
	protected static boolean doesBucketExist(AmazonS3 amazonS3, String bucketName, boolean isSnowball) {
		// With isSnowball, the bucket list is fetched and scanned for an exact name match instead
		// of calling doesBucketExistV2.
		if (isSnowball) {
	        return 
	        	amazonS3.listBuckets()
	        		.stream()
	        		.anyMatch(bucket -> (bucket.getName().equals(bucketName)));
		}
		
		return amazonS3.doesBucketExistV2(bucketName);
	}
	
	
	
	/**
	 * Follows listNextBatchOfObjects until a batch comes back empty. The returned listing is the
	 * last non-empty batch, and its summaries hold those of every batch before it too. An empty
	 * first listing is returned as is.
	 */
	protected static ObjectListing getListObjects(AmazonS3 amazonS3, String bucketName, String bucketFolder) {
		ObjectListing result = null;
		result = amazonS3.listObjects(bucketName, bucketFolder);
		
		int totalCount = result.getObjectSummaries().size();

		if (totalCount != 0) {
			int size = 0;
			do {
				// The SDK answers a listing that is not truncated with an empty one, and that
				// empty batch ends the loop. Passing in the latest non-empty batch keeps the
				// marker moving forward.
				ObjectListing listNextBatchOfObjects = amazonS3.listNextBatchOfObjects(result);
				size = listNextBatchOfObjects.getObjectSummaries().size();
				totalCount +=  size;
	            
				if (size != 0) {
					// Earlier summaries are prepended, so the combined list stays in listing order
					// with the first batch at the front.
					listNextBatchOfObjects.getObjectSummaries().addAll(0, result.getObjectSummaries());
					result = listNextBatchOfObjects;
				}
				
			} while (size != 0);
		}	
		
		return result;
	}
	

	protected static boolean deleteObject(AmazonS3 amazonS3, String bucketName, 
			String objectKey, S3PrintToLog printToLog) {

		// The existence check makes a missing key return false without sending a delete request;
		// the success log carries length 0.
		if (amazonS3.doesObjectExist(bucketName, objectKey)) {
			amazonS3.deleteObject(bucketName, objectKey);
			printToLog(printToLog, "Successful", bucketName, objectKey, 0);

			return true;
		}
		
		return false;
	}
	
	//Upload file
	protected static boolean putObject(TransferManager transferManager, String bucketName, 
			String objectKey, File file, S3Progress uploadingProgress,
			S3PrintToLog printToLog) throws InterruptedException, AmazonClientException {

		// Sends the file through the TransferManager. An AmazonClientException from start or wait
		// is logged as Failed with the file length and rethrown, while an InterruptedException
		// passes out with no Failed line.
		long objectLength = file.length();
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, objectKey, file);
		
		try {
			String f = file.toString();
			// Progress lines use a key cut from the local path after the bucket name, so bucket
			// "bkt" and "/tmp/bkt/t1/a.csv" give "t1/a.csv". The final Successful or Failed line
			// uses objectKey instead.
			String objDesc = getObjectKeyFromDescription(bucketName, f);
			
			Upload upload = transferManager.upload(putObjectRequest);
			printToLog(printToLog, "Upload(putObject) is initialized. Start", bucketName, objDesc, 0);

			uploadProgress(upload, uploadingProgress, printToLog, bucketName, objDesc);
			printToLog(printToLog, "Upload(putObject) waits for completion", bucketName, objDesc, 0);
			
			// A failed transfer surfaces here as an AmazonClientException, which reaches the catch
			// below.
			upload.waitForCompletion();
		
		} catch (AmazonClientException ex) {
			printToLog(printToLog, "Failed", bucketName, objectKey, objectLength);

			throw ex;
		}	

		printToLog(printToLog, "Successful", bucketName, objectKey, objectLength);
		
		return true;
	}
	
	//Upload byteArr
	protected static boolean putObject(TransferManager transferManager, String bucketName, 
			String objectKey, byte[] byteArr, S3Progress uploadingProgress,
			S3PrintToLog printToLog) throws InterruptedException, AmazonClientException {

		// The array is wrapped in a stream with empty metadata; its length is kept only for the
		// log lines.
		InputStream stream = new ByteArrayInputStream(byteArr);

		long objectLength = byteArr.length;
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, objectKey, stream, new ObjectMetadata());

		try {
			// Here the log key is derived from objectKey itself, dropping anything up to the
			// bucket name if the name appears in it.
			String objDesc = getObjectKeyFromDescription(bucketName, objectKey);
		
			Upload upload = transferManager.upload(putObjectRequest);
			printToLog(printToLog, "Upload(putObject(String)) is initialized. Start", bucketName, objDesc, 0);
			
			uploadProgress(upload, uploadingProgress, printToLog, bucketName, objDesc);		
			printToLog(printToLog, "Upload(putObject(String)) waits for completion", bucketName, objDesc, 0);
			
			upload.waitForCompletion();
		
		} catch (AmazonClientException ex) {
			printToLog(printToLog, "Failed", bucketName, objectKey, objectLength);

			throw ex;
		}	

		printToLog(printToLog, "Successful", bucketName, objectKey, objectLength);
		
		return true;
	}		
	
	
	//Upload file (multipart)
	protected static boolean putObject(AmazonS3 amazonS3, String bucketName, 
			String objectKey, File file, S3Progress uploadingProgress,
			S3PrintToLog printToLog) throws AmazonClientException {

		InitiateMultipartUploadRequest initRequest = 
				new InitiateMultipartUploadRequest(bucketName, objectKey);
		// The upload is initiated outside the try, so a failure here propagates with no abort and
		// no Failed line, as no upload id exists yet.
		InitiateMultipartUploadResult initResponse = 
				amazonS3.initiateMultipartUpload(initRequest);
		
		long objectLength = file.length();
		long partSize = PARTSIZE;
		List<PartETag> partETags = new ArrayList<PartETag>();
		
		// A total already set by the caller is kept, so several files can share one S3Progress
		// total. Only a zero or negative total is replaced by this file's length.
		if (uploadingProgress.getTotalBytesToTransfer() <= 0) {
			uploadingProgress.setTotalBytesToTransfer(objectLength);
		}
			
		try {
			
			// The Start line is logged only for files of at least one part size.
			if (objectLength >= PARTSIZE) {
				printToLog(printToLog, "putObject(MultipartUpload) Start", bucketName, objectKey, objectLength);				
			}
			
			long fileOffset = 0;
			int i = 1;
			
			// Parts are numbered from 1 and read from the file at increasing offsets. A
			// 12582912-byte file goes as 5242880 bytes at offset 0, 5242880 at 5242880 and 2097152
			// at 10485760. A zero-length file sends no parts and completes with an empty tag list.
			while (fileOffset < objectLength) {
				
				if (fileOffset > 0) {
					// From the second part on, the byte offset reached so far is logged before
					// each part.
					printToLog(printToLog, "Transferred", bucketName, objectKey, fileOffset);				
				}
				
				// partSize shrinks only for the last part, since every earlier remainder is at
				// least PARTSIZE.
				partSize = Math.min(partSize, (objectLength - fileOffset));
				
				UploadPartRequest uploadRequest = new UploadPartRequest()
												        .withBucketName(bucketName)
												        .withKey(objectKey)
												        .withUploadId(initResponse.getUploadId()).withPartNumber(i)
												        .withFileOffset(fileOffset)
												        .withFile(file)
												        .withPartSize(partSize)
											        	.withGeneralProgressListener(
											        			progressEvent -> {
											        				// Each progress event's byte count is added straight
											        				// to the shared S3Progress, so bytes show up while
											        				// the part is still being sent.
											        				long bytesTransferred = progressEvent.getBytesTransferred();
											        				uploadingProgress.addBytesTransferred(bytesTransferred);
                    											}										            	
											        	);
										        					     
				// uploadPart blocks until the part is stored; its ETag is kept in part order for
				// the completion request.
				partETags.add(amazonS3.uploadPart(uploadRequest).getPartETag());
			
				fileOffset += partSize;
				i++;
			}			
			
			CompleteMultipartUploadRequest compRequest = 
					new CompleteMultipartUploadRequest(bucketName, objectKey,
							initResponse.getUploadId(), partETags);  

			
			printToLog(printToLog, "putObject(MultipartUpload) waits for completion", bucketName, objectKey, objectLength);
			amazonS3.completeMultipartUpload(compRequest);						
		
		} catch (AmazonClientException ex) {
			// Aborting releases the parts already sent under this upload id, and then the
			// exception is rethrown.
			amazonS3
				.abortMultipartUpload(new AbortMultipartUploadRequest(
					bucketName, objectKey, initResponse.getUploadId()));
		
			printToLog(printToLog, "putObject(MultipartUpload) Failed", bucketName, objectKey, objectLength);
			
			throw ex;
		}	

		printToLog(printToLog, "putObject(MultipartUpload) Successful", bucketName, objectKey, objectLength);
		
		return true;
	}	
	
	
	/**
	 * Uploads only the files directly inside directory, since subdirectories are excluded; keys
	 * are keyPrefix plus each file's path relative to directory. Per-file Successful lines come
	 * from the progress helper, and no Failed line is written here.
	 */
	protected static boolean uploadDirectory(TransferManager transferManager, String bucketName, 
			String keyPrefix, File directory, S3Progress uploadingProgress, 
			S3PrintToLog printToLog) throws InterruptedException, AmazonClientException, AmazonServiceException {
		
		try {
	        // A null directory gives an empty description and so an empty log key.
	        String dir = directory == null ? "" : directory.toString();
			String objectKey = getObjectKeyFromDescription(bucketName, dir);

	        MultipleFileUpload multipleFileUpload = 
	        			transferManager.uploadDirectory(bucketName, keyPrefix, directory, false);
	        
			printToLog(printToLog, "MultipleFileUpload(uploadDirectory) is initialized. Start", bucketName, objectKey, 0);
			
			uploadProgress(multipleFileUpload, uploadingProgress, printToLog, bucketName, objectKey);
			printToLog(printToLog, "MultipleFileUpload(uploadDirectory) waits for completion", bucketName, objectKey, 0);
			
			multipleFileUpload.waitForCompletion();
		
		} catch (AmazonClientException ex) {
			throw ex;
		}	
		
		return true;
	}	
	
	
	/**
	 * Uploads exactly the listed files, keying each one by keyPrefix plus its path relative to
	 * directory, and waits the same way as uploadDirectory.
	 */
	protected static boolean uploadFileList(TransferManager transferManager, String bucketName, 
			String keyPrefix, File directory, List<File> files, 
			S3Progress uploadingProgress, S3PrintToLog printToLog) 
			throws InterruptedException, AmazonClientException, AmazonServiceException {
		
		try {
	        String dir = directory == null ? "" : directory.toString();
			String objectKey = getObjectKeyFromDescription(bucketName, dir);
		
	        MultipleFileUpload multipleFileUpload = 
	        			transferManager.uploadFileList(bucketName, keyPrefix, directory, files);
	        
			printToLog(printToLog, "MultipleFileUpload(uploadFileList) is initialized. Start", bucketName, objectKey, 0);
	      
			uploadProgress(multipleFileUpload, uploadingProgress, printToLog, bucketName, objectKey);
			
			printToLog(printToLog, "MultipleFileUpload(uploadFileList) waits for completion", bucketName, objectKey, 0);
			multipleFileUpload.waitForCompletion();
		
		} catch (AmazonClientException ex) {
			throw ex;
		}	

		return true;
	}
	
	
	/**
	 * Polls once a second until the upload is done, adding to S3Progress only the bytes gained
	 * since the previous poll. Readings of 0, 4096 and 10000 add 0, 4096 and 5904. The loop sleeps
	 * at least once, even for an upload that is already done.
	 */
	private static void uploadProgress(Upload upload, S3Progress uploadingProgress, S3PrintToLog printToLog,
			String bucketName, String objectKey) 
				throws InterruptedException {

		int secondsCounter = 0;
		long bytesTransferred = 0;
		
		do {
			TransferProgress progress = upload.getProgress();
			uploadingProgress.addBytesTransferred(progress.getBytesTransferred() - bytesTransferred);
			bytesTransferred = progress.getBytesTransferred();

			try {
				// Every 300th poll, about every five minutes, a warning names the upload that is
				// still running.
				if (++secondsCounter % 300 == 0) {
					printToLog(printToLog, "WARNING. Upload(putObject). The process didn't complete within " 
							+ secondsCounter + " seconds. Object: " + upload.getDescription() + ". Waiting for completion", 
								bucketName, objectKey, 0);				}
				
				TimeUnit.SECONDS.sleep(1);

			} catch (InterruptedException ex) {
				throw ex;
			}
			
		} while (!upload.isDone());

		// Once done, bytes that arrived after the last poll are added.
		TransferProgress finalProgress = upload.getProgress();
		// Comparing against the last reading means no byte is counted twice.
		long difference = finalProgress.getBytesTransferred() - bytesTransferred;
		if (difference != 0) {
			uploadingProgress.addBytesTransferred(difference);
		}			
	}
	
	private static void uploadProgress(MultipleFileUpload multipleFileUpload, 
				S3Progress uploadingProgress, S3PrintToLog printToLog,
				String bucketName, String objectKey) 
					throws InterruptedException {

		// Holds, for each sub-upload, the byte count already added to S3Progress, starting at 0.
		Map<Upload, Long> map = new HashMap<>( multipleFileUpload.getSubTransfers().size());
			
		multipleFileUpload
			.getSubTransfers()
			.stream()
			.forEach(upload -> map.put(upload, new Long(0)));
		
		// Adds the gain since the stored reading, then stores the new reading, so repeated calls
		// never count a byte twice.
		Consumer<Map.Entry<Upload, Long>> consumer = mapEntry -> {
        		Upload upload = mapEntry.getKey();
        		Long value = mapEntry.getValue();
        		
        		TransferProgress progress = upload.getProgress();
				long bytesTransferred = progress.getBytesTransferred();
					
				uploadingProgress.addBytesTransferred(bytesTransferred - value);
					
				mapEntry.setValue(bytesTransferred);
            };
		
        	
        int secondsCounter = 0;
        
        do {        	
        	// Only unfinished sub-uploads are polled, so a sub-upload that finishes between polls
        	// keeps its last bytes for the final pass.
        	map
        		.entrySet()
      			.stream()
        		.filter(mapEntry -> (!mapEntry.getKey().isDone()))
        		.forEach(consumer);
        		
	     	try {
	     		if (++secondsCounter % 300 == 0) {
					// Every 300th poll, the descriptions of the unfinished sub-uploads are joined
					// with "; " into the warning.
					String waitingObjects = 
							map
								.entrySet()
								.stream()
	        					.filter(mapEntry -> (!mapEntry.getKey().isDone()))
	        					.map(mapEntry -> (mapEntry.getKey().getDescription()))
	        					.collect(Collectors.joining("; "));
					
					printToLog(printToLog, "WARNING. MultipleFileUpload process didn't complete within "  
						+ secondsCounter + " seconds. Object(s): " + waitingObjects + ". Waiting for completion",
						bucketName, objectKey, 0);				}
	     			
        	
	        	TimeUnit.SECONDS.sleep(1);

        	} catch (InterruptedException ex) {        		
				throw ex;
        	}
        	
        } while (!multipleFileUpload.isDone());
      
        
        // Runs once for each sub-upload after the whole transfer is done. It adds any bytes not
        // yet counted, then logs Successful with that sub-upload's full byte count and a key cut
        // from its description after the bucket name.
        Consumer<Map.Entry<Upload, Long>> consumer2 = mapEntry -> {
        		Upload upload = mapEntry.getKey();
        		Long value = mapEntry.getValue();
        	
        		TransferProgress progress = upload.getProgress();
        		long difference = progress.getBytesTransferred() - value;
			
        		if (difference != 0) {
        			uploadingProgress.addBytesTransferred(difference);
        		}
        	
        		printToLog(printToLog, "Successful", multipleFileUpload.getBucketName(),
        				getObjectKeyFromDescription(multipleFileUpload.getBucketName(), upload.getDescription()),
        				progress.getBytesTransferred());

        	};     	

        
        map.entrySet().stream().forEach(consumer2);       
	}
	
	
	/**
	 * Returns what follows the last occurrence of bucketName plus one separator, so "bkt" and
	 * "/data/bkt/t1/a.csv" give "t1/a.csv". Null input gives "". If bucketName is absent, the
	 * description is returned as it is.
	 */
	private static String getObjectKeyFromDescription(String bucketName, String description) {		
		if (bucketName == null || description == null) {
			return "";
		}
		
		int pos = description.lastIndexOf(bucketName);
		// Math.min keeps the index in range when the bucket name ends the description: "x/bkt"
		// gives min(6, 5) = 5 and so "".
		String result = pos < 0 ? description : description.substring(Math.min(pos + bucketName.length() + 1, description.length()));

		return result;
	}
	
	private static void printToLog(S3PrintToLog printToLog, String string, 
			String bucketName, String objectKey, long objectLength) {
		
		// A null printer turns every log call into a no-op, so callers may pass none.
		if (printToLog != null) {
			printToLog.print(string, bucketName, objectKey, objectLength);
		}
	}
	
}
