package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.Log;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.snowball.AmazonSnowball;
import com.amazonaws.services.snowball.AmazonSnowballClientBuilder;
import com.amazonaws.services.snowball.model.AmazonSnowballException;
import com.amazonaws.services.snowball.model.DescribeJobRequest;
import com.amazonaws.services.snowball.model.DescribeJobResult;
import com.amazonaws.services.snowball.model.JobState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Amazon Snowball. Methods for work with appliances.
 */
public final class SnowballTools extends S3Tools {

    /**
     * Read time-out for the status socket. A reply slower than this ends the read with
     * SocketTimeoutException, which getSnowballStatusXML passes up as IOException. It limits reads
     * only, not connecting.
     */
    private static final int TIMEOUT = 5000; // time-out in milliseconds for receiving status of appliance by socket;

    /**
     * @param signingRegion signing region for snowball appliance.
     * @param accessKey     X Access Key.
     * @param secretKey     Secret Key.
     * @return AmazonSnowball client.
     */
    protected static AmazonSnowball getAmazonSnowball(final String signingRegion, final String accessKey, final String secretKey) {
        // A new client is built on every call with fixed credentials. The caller owns it and must
        // call shutdown, as getJobState does in its finally block.
        final AmazonSnowball result = AmazonSnowballClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                .withRegion(signingRegion).build();
        return result;
    }

    /**
     * @param signingRegion signing region for snowball appliance.
     * @param accessKey     X Access Key.
     * @param secretKey     Secret Key.
     * @param jobId         job identifier
     * @return the status of the job or null if the job is not found
     */
    public static JobState getJobState(final String signingRegion, final String accessKey, final String secretKey, final String jobId) {
        // Stays null when the lookup throws AmazonSnowballException, so null covers both an
        // unknown job and an unreachable service.
        JobState result = null;
        AmazonSnowball amazonSnowball = null;
        try {
            amazonSnowball = getAmazonSnowball(signingRegion, accessKey, secretKey);
            final DescribeJobResult describeJob = amazonSnowball.describeJob(new DescribeJobRequest().withJobId(jobId));
            result = JobState.fromValue(describeJob.getJobMetadata().getJobState());
        } catch (AmazonSnowballException ex) {
            // job isn't found or client isn't connected
            Log.writeError(ex);
        } finally {
            // Runs on every path, including failure. The client is null only when building it
            // threw.
            if (amazonSnowball != null) amazonSnowball.shutdown();
        }
        return result;
    }

    /**
     * Lock appliance in S3 Bucket from other sources using file as marker.
     *
     * @param serviceEndpoint snowball appliance endpoint
     * @param signingRegion   signing region for snowball appliance.
     * @param accessKey       X Access Key.
     * @param secretKey       Secret Key.
     * @param bucketName      S3 Bucket Name.
     * @param bucketFolder    S3 Bucket Folder (prefix for objects)
     * @param identificator   internal unique identificator.
     */
    static void lockAppliance(final String serviceEndpoint, final String signingRegion, final String accessKey, final String secretKey,
                              final String bucketName, final String bucketFolder, final String identificator) {
        AmazonS3 amazonS3 = null;
        TransferManager transferManager = null;
        try {
            // The marker's last key segment is the identificator itself. getLockedAppliance
            // depends on this to read identificators back from the keys.
            final String fileName = getLockFileName(identificator);
            final String objectKey = createBucketFolder(bucketFolder, fileName);
            amazonS3 = getAmazonS3(serviceEndpoint, signingRegion, accessKey, secretKey, true);
            // An existing marker is left alone, so locking twice uploads only once.
            if (!amazonS3.doesObjectExist(bucketName, objectKey)) {
                // An empty local file in the temp directory is the upload source. If an earlier
                // attempt failed before deleting it, the leftover file is reused instead of being
                // created again.
                final Path file = Paths.get(System.getProperty("java.io.tmpdir")).resolve(fileName);
                if (!Files.exists(file)) {
                    Files.createFile(file);
                }
                transferManager = TransferManagerBuilder.standard()
                        .withS3Client(amazonS3)
                        .build();
                putObject(transferManager, bucketName, objectKey, file.toFile(), new S3Progress(), null);
                // Reached only after putObject returns; on an exception the temp file stays
                // behind.
                Files.delete(file);
            }
        } catch (InterruptedException | IOException | AmazonClientException ex) {
            // Failures are logged, not thrown, so the caller gets no signal that the marker was
            // not written.
            Log.writeError(ex);
        } finally {
            if (transferManager != null) transferManager.shutdownNow();
            if (amazonS3 != null) amazonS3.shutdown();
        }
    }

    /**
     * Removes marker for locked appliance in S3 Bucket.
     *
     * @param serviceEndpoint snowball appliance endpoint
     * @param signingRegion   signing region for snowball appliance.
     * @param accessKey       X Access Key.
     * @param secretKey       Secret Key.
     * @param bucketName      S3 Bucket Name.
     * @param bucketFolder    S3 Bucket Folder (prefix for objects)
     * @param identificator   internal unique identificator.
     */
    static void unlockAppliance(final String serviceEndpoint, final String signingRegion, String accessKey, String secretKey,
                                final String bucketName, final String bucketFolder, final String identificator) {
        AmazonS3 amazonS3 = null;
        try {
            final String fileName = getLockFileName(identificator);
            final String objectKey = createBucketFolder(bucketFolder, fileName);
            amazonS3 = getAmazonS3(serviceEndpoint, signingRegion, accessKey, secretKey, true);
            // Deletes only when present, so unlocking an appliance that has no marker does
            // nothing.
            if (amazonS3.doesObjectExist(bucketName, objectKey)) {
                deleteObject(amazonS3, bucketName, objectKey, null);
            }
        } catch (AmazonClientException ex) {
            // Logged and swallowed, as in lockAppliance.
            Log.writeError(ex);
        } finally {
            if (amazonS3 != null) amazonS3.shutdown();
        }
    }

    /**
     * Returns locked appliances in S3 Bucket.
     *
     * @param serviceEndpoint snowball appliance endpoint
     * @param signingRegion   signing region for snowball appliance.
     * @param accessKey       X Access Key.
     * @param secretKey       Secret Key.
     * @param bucketFolder    S3 Bucket Folder (prefix for objects)
     * @return an array of identificators of locked appliances or empty list.
     */
    public static List<String> getLockedAppliance(final String serviceEndpoint, final String signingRegion, final String accessKey, final String secretKey,
                                                  final String bucketFolder) {
        AmazonS3 amazonS3 = null;
        // Insertion order keeps identificators in listing order and drops duplicates that appear
        // under several buckets.
        Set<String> set = new LinkedHashSet<>();
        try {
            amazonS3 = getAmazonS3(serviceEndpoint, signingRegion, accessKey, secretKey, true);
            // Every bucket visible with these credentials is scanned, each with the same
            // bucketFolder.
            final List<Bucket> listBuckets = amazonS3.listBuckets();
            for (final Bucket bucket : listBuckets) {
                final ObjectListing listObjects = getListObjects(amazonS3, bucket.getName(), bucketFolder);
                for (final S3ObjectSummary s3ObjectSummary : listObjects.getObjectSummaries()) {
                    // Keeps the segment after the last slash. For example, key "folder/task42"
                    // gives "task42", and "a/b/" gives "b" because split drops trailing empty
                    // strings. A key without a slash is kept whole.
                    final String[] split = s3ObjectSummary.getKey().split("/");
                    set.add(split[split.length - 1]);
                }
            }
        } catch (AmazonClientException ex) {
            Log.writeError(ex);
        } finally {
            if (amazonS3 != null) amazonS3.shutdown();
        }
        if (!set.isEmpty()) {
            return new ArrayList<>(set);
        } else {
            // Shared immutable empty list; callers must not add to it.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Returns name of file for snowball appliance lock.
     *
     * @param value identificator of task.
     * @return the name of the lock file (the identificator itself).
     */
    private static String getLockFileName(final String value) {
        // Lock, unlock and listing all get the marker name through this method. It returns the
        // identificator unchanged.
        return value;
    }

    /**
     * Sends HTTP HEAD query to socket of snowball appliance with specified EndPoint and returns response.
     *
     * @param serviceEndpoint snowball appliance endpoint
     * @return value from body of response or null
     * @throws IOException              for errors of i/o
     * @throws IllegalArgumentException if the port parameter is outside the specified range of valid port values, which is between 0 and 65535, inclusive.
     */
    public static String getSnowballStatusXML(final String serviceEndpoint) throws IOException, IllegalArgumentException {
        Socket socket = null;
        BufferedReader bufferedReader = null;
        List<String> chunks = new ArrayList<>();

        int responseCode = 0;
        String responseMessage = null;
        try {
            final String endpointWithScheme = serviceEndpoint.startsWith("http") ? serviceEndpoint : String.join("", "http://", serviceEndpoint);
            final URL url = new URL(endpointWithScheme); // may throw MalformedURLException
            // The endpoint needs an explicit port. Without one, getPort returns -1 and the Socket
            // constructor rejects it with IllegalArgumentException.
            socket = new Socket(url.getHost(), url.getPort()); // may throw IOException, IllegalArgumentException
            socket.setSoTimeout(TIMEOUT);

            // Build HTTP HEAD request (without HTTP body).
            final PrintWriter pw = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8);
            pw.println("HEAD / HTTP/1.1");
            pw.println("User-Agent: AWSSchemaConversionTool-Extractor");
            pw.println(String.join("", "Host: ", url.getHost(), ":", Integer.toString(url.getPort())));
            pw.println("Accept: */*");
            // The empty line ends the request headers. The flush that follows is required because
            // the writer was built without auto-flush.
            pw.println("");
            // Make sure the request is sent.
            pw.flush();

            Log.writeDebug("Status request was sent to snowball appliance (%s)", serviceEndpoint);

            // Parser state: isHeader turns false at the first empty line and never turns back.
            // responseCode is 0 before the status line and -1 once a status line fails to parse.
            boolean isHeader = true;
            boolean chunked = false;
            int contentLength = 0;

            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = bufferedReader.readLine()) != null) {  // may throw IOException
                // A status line that did not parse leaves -1, so the next line read ends the loop.
                if (responseCode == -1) {
                    break; // error of data of header
                }
                if (line.isEmpty()) {
                    isHeader = false;
                }
                if (isHeader) { // header
                    if (responseCode == 0) {
                        // Set to -1 before parsing, so any status line that fails the checks below
                        // counts as invalid.
                        responseCode = -1; // first line of header
                        if (line.startsWith("HTTP/1.")) {
                            // For "HTTP/1.1 200 OK", codePos is 8 and phrasePos is 12, giving code
                            // 200 and message "OK". For "HTTP/1.1 200", phrasePos is -1 and the
                            // code runs to the end of the line.
                            int codePos = line.indexOf(' ');
                            if (codePos > 0) {
                                int phrasePos = line.indexOf(' ', codePos + 1);
                                if (phrasePos > 0 && phrasePos < line.length()) {
                                    responseMessage = line.substring(phrasePos + 1);
                                }
                                if (phrasePos < 0) {
                                    phrasePos = line.length();
                                }
                                // A non-numeric code throws NumberFormatException, which this
                                // method does not catch.
                                responseCode = Integer.parseInt(line.substring(codePos + 1, phrasePos));
                            }
                        }
                    } else if (contentLength == 0 && line.startsWith("Content-Length")) { // Content-Length
                        // Header names are matched case-sensitively by prefix, and the value is
                        // whatever follows the first space. For example, "Content-Length: 42"
                        // gives 42. Only the first matching header counts.
                        final int codePos = line.indexOf(' ');
                        if (codePos > 0) {
                            contentLength = Integer.parseInt(line.substring(codePos + 1));
                        }
                    } else if (!chunked && line.startsWith("Transfer-Encoding")) { // Transfer-Encoding
                        final int codePos = line.indexOf(' ');
                        if (codePos > 0) {
                            final String value = line.substring(codePos + 1);
                            // Only the whole value "chunked", in any case, is recognised; a list
                            // such as "gzip, chunked" is not.
                            if (value.equalsIgnoreCase("chunked")) {
                                chunked = true;
                            }
                        }
                    }
                } else { // body
                    // Each chunk is expected as an empty line (the end of the headers or the CRLF
                    // after the previous chunk), then a hex size line, then that many characters.
                    // For example, size "1f" reads 31 characters, and size "0" ends the body.
                    if (chunked) { // chunked
                        // read chunks
                        if (line.isEmpty() // we have CRLF of chunk lenght
                                && !(line = bufferedReader.readLine()).isEmpty()) {
                            final Integer size = Integer.parseInt(line, 16);
                            if (size > 0) {
                                char[] buf = new char[size];
                                bufferedReader.read(buf);
                                chunks.add(new String(buf));
                            } else {
                                break; // end of chunks
                            }
                        } else {
                            break; // error of chunks and end data
                        }
                    } else { // content length or header without body
                        // A non-chunked body is read but not kept, so such responses make this
                        // method return null.
                        if (contentLength != 0) {
                            char[] buf = new char[contentLength];
                            bufferedReader.read(buf);
                        }
                        break;
                    }
                }
            }
        } finally {
            // The reader is closed before the socket, and both are closed even when parsing
            // throws.
            if (bufferedReader != null) bufferedReader.close();
            if (socket != null) socket.close();
        }

        // Only the first chunk is returned; any later chunks are read and then discarded.
        if (!chunks.isEmpty()) {
            return chunks.get(0);
        } else {
            return null;
        }
    }
}
