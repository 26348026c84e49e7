/*
 * Uploads finished telemetry files from a local directory to S3 with HTTP PUT requests and deletes
 * each file once its upload gets a 2xx status. Subclasses fix the target URL through
 * getAwsS3ConnectionUrl and use the setters in their constructors to move the scan directory and
 * choose the format. continueHandling and handle each rescan the directory with FileFinder, which
 * skips names ending in .ongoing. handle then sends every found file through putFile. The first
 * IOException stops the remaining uploads and is logged, not rethrown.
 */
package com.amazon.diagnostics.telemetry.handler.result;

import com.amazon.diagnostics.telemetry.Logger;
import com.amazon.diagnostics.telemetry.ResultHandler;
import com.amazon.diagnostics.telemetry.telemetryformat.TelemetryFormat;
import com.amazon.diagnostics.telemetry.telemetryformat.TelemetryFormatEnum;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Send telemetry to S3
 */
public abstract class S3FileResultHandler implements ResultHandler {

    /**
     * The field for the request header.
     */
    private static final String REQUEST_HEADER = "x-amz-acl";
    /**
     * The name of the Canned ACL.
     */
    private static final String CANNED_ACL = "bucket-owner-full-control";
    /**
     * The path to folder.
     */
    private Path pathToS3TelemetryDir;
    /**
     * The explicit pattern.
     */
    private static final String PATTERN = ".ongoing";

    /**
     * Telemetry format
     */
    private TelemetryFormat telemetryFormat = TelemetryFormatEnum.DEFAULT;

    protected TelemetryFormat getTelemetryFormat() {
        return telemetryFormat;
    }

    protected void setTelemetryFormat(TelemetryFormat telemetryFormat) {
        this.telemetryFormat = telemetryFormat;
    }

    public Path getPathToS3TelemetryDir() {
        return pathToS3TelemetryDir;
    }

    /**
     * Subclass constructors call this after super to narrow the default directory; getS3Files
     * reads the current value on every scan.
     */
    public void setPathToS3TelemetryDir(Path pathToS3TelemetryDir) {
        this.pathToS3TelemetryDir = pathToS3TelemetryDir;
    }

    public S3FileResultHandler(Path pathToProjectDir) {
        // The default scan root is project/telemetry/s3, and subclasses resolve one more folder
        // onto it.
        this.pathToS3TelemetryDir = pathToProjectDir.resolve("telemetry").resolve("s3");
    }

    /**
     * Read Telemetry Files and send it to S3 Bucket.
     */
    @Override
    public void handle() {
        // An IOException from the scan or from any upload ends the loop, so later files stay on
        // disk for the next scan.
        try {
            List<Path> s3FilesPaths = getS3Files();

            for (Path path : s3FilesPaths) {
                putFile(path);
            }
        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
    }

    /**
     * Check need or not to send Telemetry to S3 bucket. Flag is true if folder contains telemetry files with proper format.
     */
    @Override
    public boolean continueHandling() {
        try {
            // The tree is walked again on each call; a missing directory makes walkFileTree throw,
            // and that is logged and reported as false.
            return getS3Files().size() > 0;
        } catch (IOException e) {
            Logger.TELEMETRY.writeError(e);
        }
        return false;
    }

    public abstract String getAwsS3ConnectionUrl();

    /**
     * Sending requests and data to S3 bucket.
     *
     * @param pathToFile path to file
     * @throws IOException
     */
    private void putFile(Path pathToFile) throws IOException {
        // Only the file name is used, not its path below the scan directory, so a file a.json
        // nested in any subfolder maps to the prefix plus a.json.
        String urlStr = this.getAwsS3ConnectionUrl() + pathToFile.getFileName();
        URL url = new URL(urlStr);

        Logger.TELEMETRY.writeDebug("telemetry url " + urlStr);

        // The whole file is formatted into memory before connecting, and the Content-Length header
        // below comes from this array's length.
        byte[] data = this.telemetryFormat.getFormattedByteArray(pathToFile);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        try {
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("PUT");
            // Canned ACL header that gives the bucket owner full control of the uploaded object.
            httpURLConnection.addRequestProperty(REQUEST_HEADER, CANNED_ACL);
            httpURLConnection.setRequestProperty("Content-Length", "" + data.length);
            httpURLConnection.setRequestProperty("Date", httpDate());

            // The body must be written before the response is read, because getResponseMessage
            // sends the request and waits for the reply.
            writeData(httpURLConnection, data);
            String pathFileName = Optional.of(pathToFile)
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .orElse("not found file name");

            Logger.TELEMETRY.writeInfo("ResponseMessage on sending of " + pathFileName + " is " + httpURLConnection.getResponseMessage());
            int responseCode = httpURLConnection.getResponseCode();
            // Any status outside 200 to 299 throws before the delete, so the local file remains;
            // only a 2xx reply removes it.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Sending of " + pathFileName + " failed with status " + responseCode);
            }

            Files.delete(pathToFile);
        } finally {
            // Runs on both success and failure to release the connection.
            httpURLConnection.disconnect();
        }
    }

    private void writeData(HttpURLConnection httpURLConnection, byte[] data) throws IOException {
        Charset encoding = Charset.defaultCharset();
        // The bytes are decoded and re-encoded with the platform default charset; closing the
        // writer through try-with-resources finishes the request body.
        try (OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream(), encoding)) {
            out.write(new String(data, encoding));
        }
    }

    /**
     * Search telemetry files to send into S3 bucket.
     */
    private List<Path> getS3Files() throws IOException {
        // Keeps every file at any depth whose name lacks the .ongoing suffix.
        FileFinder finder = new FileFinder(PATTERN);
        Files.walkFileTree(pathToS3TelemetryDir, finder);

        // The order follows the file tree walk, which does not sort entries.
        return finder.foundPaths;
    }

    /**
     * This class used for visiting to files folder.
     */
    private static class FileFinder extends SimpleFileVisitor<Path> {
        private String fileExtension;
        /**
         * visitFile fills this during the walk, and getS3Files reads it directly afterwards.
         */
        private ArrayList<Path> foundPaths = new ArrayList<>();

        FileFinder(String fileExtension) {
            this.fileExtension = fileExtension;
        }

        // Collect every file whose name does not end with the given extension.
        @Override
        public FileVisitResult visitFile(Path file,
                                         BasicFileAttributes attrs) throws IOException {
            // The plain endsWith test skips a.ongoing but keeps a.ongoing.tmp.
            Optional.of(file)
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .filter(name -> !name.endsWith(fileExtension))
                    .ifPresent(ignore -> foundPaths.add(file));
            // CONTINUE keeps the walk going into nested subdirectories.
            return FileVisitResult.CONTINUE;
        }
    }

    private static String httpDate() {
        // The trailing space separates the time from the literal GMT added below, giving day name,
        // day, month, year, time, GMT.
        String dateFormat = "EEE, dd MMM yyyy HH:mm:ss ";
        // Locale.US keeps the day and month names in English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date()) + "GMT";
    }

}
