/*
 * Runs the library's jobs one after another in a fresh work folder and prints evidence for each:
 * telemetry records, a seed.dat key used for encryption, self-signed SSL stores, memory and GC
 * listeners, a notification queue, and counters and scopes. LoggerManager.init runs before any of
 * them, so what they write through the logger engine lands in one agent log file, which printLog
 * then searches by substring. The order of steps matters: the telemetry record handler is added
 * before any record, and the result handler only after the ongoing file was inspected.
 */
import com.amazon.diagnostics.logger.Logger;
import com.amazon.diagnostics.logger.LoggerEngine;
import com.amazon.diagnostics.logger.LoggingScope;
import com.amazon.diagnostics.logger.MessageType;
import com.amazon.diagnostics.memory.GCInformer;
import com.amazon.diagnostics.memory.MemoryState;
import com.amazon.diagnostics.memory.MemoryStateInformer;
import com.amazon.diagnostics.notifications.NotificationInformer;
import com.amazon.diagnostics.notifications.NotificationMessage;
import com.amazon.diagnostics.statistics.AsyncCounterSet;
import com.amazon.diagnostics.statistics.AsyncTimeCounterSet;
import com.amazon.diagnostics.telemetry.Telemetries;
import com.amazon.diagnostics.telemetry.handler.record.OlapExtractorS3FileRecordHandler;
import com.amazon.diagnostics.telemetry.handler.result.OlapExtractorS3FileResultHandler;
import com.amazon.diagnostics.telemetry.handler.type.OlapExtractorRecordType;
import com.amazon.dmt.logs.CommonConst;
import com.amazon.dmt.logs.LoggerManager;
import com.amazon.sct.cryptographer.AESCryptographicService;
import com.amazon.sct.cryptographer.DefaultCryptoKeyBuilder;
import com.amazon.sct.cryptographer.StoresInfo;
import com.amazon.sct.ssl.DefaultSSLContextManager;
import com.amazon.sct.ssl.SelfSignedCertificateManager;
import com.amazon.sct.util.FilePermissionsUtil;
import com.amazon.sct.util.OSType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

/**
 * Runs each library job once and prints what shows it worked. Argument: a folder under which each
 * run makes a new work folder (default: the temporary folder); -Ds3.url gives the S3 stand-in that
 * the telemetry upload goes to.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // The base folder is created when missing, so a fresh path may be given; without an
        // argument the JVM's temporary folder is used.
        Path base = Files.createDirectories(Path.of(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir")));
        // Each run gets a new uniquely named folder under the base, so logs, telemetry files and
        // stores of earlier runs never mix with this one.
        Path work = Files.createTempDirectory(base, "library-example");
        String s3Url = System.getProperty("s3.url");
        // Checked before any library work starts, so a missing property stops the run with nothing
        // written but the work folder.
        if (s3Url == null) {
            throw new IllegalArgumentException("Give the S3 stand-in with -Ds3.url=http://...");
        }
        // The agent's own log: what the library writes through the logger engine ends up here.
        LoggerManager.setWriteToConsole(false);
        // Console output is switched off and the log initialized before any library call, so every
        // later library message goes to the file only.
        LoggerManager.init(work.resolve("log"));
        // The file name is assembled from the CommonConst prefix, the digit 0 and the postfix;
        // printLog reads only this one file.
        Path agentLog = work.resolve("log").resolve(CommonConst.PREFIX_LOG_FILE_NAME + "0" + CommonConst.POSTFIX_LOG_FILE_NAME);
        System.out.println("OS type: " + OSType.getOS_Type() + "; work folder: " + work);

        // L1 telemetry: records go to an ongoing file, the finish record closes it, and the result
        // handler uploads the closed file to the S3 stand-in and deletes it.
        String bucket = "library-example";
        System.out.println("\n== L1 telemetry");
        // For PUT, http returns the status code without throwing on 4xx, so an existing bucket
        // just prints its code and the run goes on.
        System.out.println("create bucket " + bucket + ": HTTP " + http("PUT", s3Url + "/" + bucket) + " (409: there already)");
        // The folder under the work folder where the record handler writes; both listings below
        // read it.
        Path olapDir = work.resolve("telemetry/s3/olap");
        // Registered before the first record, so both records below go to this handler and into
        // one ongoing file.
        Telemetries.ALL.addRecordHandler(new OlapExtractorS3FileRecordHandler(work));
        Telemetries.ALL.addRecord("p1", OlapExtractorRecordType.VERSION, "1.0");
        Telemetries.ALL.addRecord("p1", OlapExtractorRecordType.SOURCE_DB_HASH, "source-db");
        // Records are handled on another thread, so the listing waits until handling is finished,
        // for at most ten seconds.
        waitUntil(Telemetries::isTelemetriesHandlingFinished);
        Path ongoing;
        try (Stream<Path> files = Files.list(olapDir)) {
            // Takes the first listed file; if the handler wrote none, orElseThrow ends the run
            // with NoSuchElementException.
            ongoing = files.findFirst().orElseThrow();
        }
        System.out.println("ongoing file " + ongoing.getFileName() + " (" + perms(ongoing) + "): "
                + Files.readAllLines(ongoing).stream().filter(line -> !line.startsWith("#")).toList());
        // Added only now, after the ongoing file was read; the subclass points the upload at the
        // bucket's olap/ prefix on the s3.url endpoint.
        Telemetries.ALL.addResultHandler(new OlapExtractorS3FileResultHandler(work) {
            @Override
            public String getAwsS3ConnectionUrl() {
                return s3Url + "/" + bucket + "/olap/";
            }
        });
        Telemetries.ALL.addRecord("p1", OlapExtractorRecordType.FINISH_TELEMETRY_PROCESS, "");
        waitUntil(Telemetries::isTelemetriesHandlingFinished);
        // The closed name is the ongoing name with .ongoing removed, e.g. x.ongoing becomes x; it
        // is also the object key fetched below.
        String finished = ongoing.getFileName().toString().replace(".ongoing", "");
        try (Stream<Path> files = Files.list(olapDir)) {
            // A count of 0 shows that the result handler removed the closed file after the upload.
            System.out.println("finish record closed it as " + finished + "; files left locally after the upload: " + files.count());
        }
        // The upload's response is logged by the library, so it is read back from the agent log.
        printLog(agentLog, "ResponseMessage on sending");
        System.out.println("object olap/" + finished + " in the S3 stand-in: "
                + http("GET", s3Url + "/" + bucket + "/olap/" + finished).replaceAll("(?m)^#.*\n", "").replace('\n', ' '));

        // L2 crypto: a seed.dat key with owner-only permissions, and a value encrypted and decrypted.
        System.out.println("\n== L2 crypto");
        Path seedFolder = work.resolve("seed");
        // buildKey is given the folder; the next lines expect it to have written seed.dat there.
        byte[] key = new DefaultCryptoKeyBuilder().buildKey(seedFolder.toString());
        Path seed = seedFolder.resolve("seed.dat");
        System.out.println("seed.dat: " + key.length + "-byte key, " + perms(seed) + ", owner only: "
                + FilePermissionsUtil.fileHasOnlyOwnerPermissions(seed.toFile()));
        String encrypted = AESCryptographicService.getInstance().encryptData(key, "secret value");
        System.out.println("encrypted: " + encrypted);
        // Built a second time from the same folder; decryption below succeeds only if this returns
        // the key the first call produced.
        byte[] sameKey = new DefaultCryptoKeyBuilder().buildKey(seedFolder.toString());
        // The marker is matched as a substring of each log line.
        printLog(agentLog, "ecurity key");
        System.out.println("decrypted with the key read back: " + AESCryptographicService.getInstance().decryptData(sameKey, encrypted));

        // L3 SSL: a self-signed key store and trust store, their passwords checked, an SSL context.
        System.out.println("\n== L3 SSL");
        SelfSignedCertificateManager certificates = new SelfSignedCertificateManager();
        Path sslFolder = Files.createDirectories(work.resolve("ssl"));
        // Arguments are the folder, the key store file name and password, then the trust store
        // file name and password; the checks below reuse these names and passwords.
        StoresInfo stores = certificates.generateNewCertificate(sslFolder.toString(), "ks.jks", "ksPass1", "ts.jks", "tsPass1");
        System.out.println("generated " + stores.getKeyStorePath() + " (" + perms(Path.of(stores.getKeyStorePath())) + ") and "
                + stores.getTrustStorePath() + ", alias " + stores.getAlias() + ", valid " + stores.isValid()
                + " until " + stores.getNotAfter());
        System.out.println("key store password ksPass1 accepted: " + certificates.checkPassword(stores.getKeyStorePath(), "ksPass1"));
        try {
            // A wrong password is expected to throw IOException, which is printed; any other
            // exception ends the run.
            certificates.checkPassword(stores.getKeyStorePath(), "wrong");
        } catch (IOException e) {
            System.out.println("wrong password refused: " + e.getMessage());
        }
        // Trust store comes first, then key store, each with the password it was generated with.
        SSLContext sslContext = DefaultSSLContextManager.getInstance().createSslContext(
                stores.getTrustStorePath(), "tsPass1", stores.getKeyStorePath(), "ksPass1");
        System.out.println("SSL context: " + sslContext.getProtocol() + ", server socket factory ready: "
                + (sslContext.getServerSocketFactory() != null));

        // L4 memory: the memory state informer and the GC informer tell their listeners.
        System.out.println("\n== L4 memory");
        // Each latch opens on the first event only; the getCount checks in the listeners keep
        // later events from printing.
        CountDownLatch memoryEvent = new CountDownLatch(1);
        CountDownLatch gcEvent = new CountDownLatch(1);
        MemoryStateInformer informer = MemoryStateInformer.getInstance();
        // Both listeners stay registered for the rest of the run; nothing removes them.
        informer.addListener(state -> {
            if (memoryEvent.getCount() > 0) {
                System.out.println("memory listener: " + state + ", used " + informer.usedMemoryText());
                memoryEvent.countDown();
            }
        });
        GCInformer.addListener(type -> {
            if (gcEvent.getCount() > 0) {
                System.out.println("GC listener: " + type);
                gcEvent.countDown();
            }
        });
        // System.gc is only a request; when no event comes, each await gives up after ten seconds
        // and prints false, so this line can take up to twenty seconds.
        System.gc();
        System.out.println("memory event heard: " + memoryEvent.await(10, TimeUnit.SECONDS)
                + ", GC event heard: " + gcEvent.await(10, TimeUnit.SECONDS));
        // The GC statistics are written through the logger engine, which is why they are read back
        // from the agent log.
        GCInformer.dumpStatistics();
        printLog(agentLog, "GC: ", "GC statistics", "Session Total");

        // L5 notifications: one queued, its listener told, then taken back off the queue.
        System.out.println("\n== L5 notifications");
        // The listener casts the new value to NotificationMessage, so every value the queue fires
        // must be one.
        NotificationInformer.getNotificationsQueue().addPropertyChangeListener(
                event -> System.out.println("listener: " + event.getPropertyName() + " "
                        + ((NotificationMessage) event.getNewValue()).getMessage()));
        // Adding fires the listener above before the message is taken back.
        NotificationInformer.addNotification("disk almost full");
        NotificationMessage taken = NotificationInformer.getLastNotificationAndRemove();
        System.out.println("taken: " + taken.getTitle() + "/" + taken.getMessage());
        try {
            // The queue is empty now, so taking from it throws IndexOutOfBoundsException, caught
            // here as the expected outcome.
            NotificationInformer.getLastNotificationAndRemove();
        } catch (IndexOutOfBoundsException e) {
            System.out.println("queue now empty: " + e.getClass().getSimpleName());
        }

        // L6 statistics and logging: counters, time counters and a logging scope, written through
        // the logger engine into the agent's log.
        System.out.println("\n== L6 statistics and logging");
        AsyncCounterSet counters = new AsyncCounterSet("Example counters");
        // Both increments go to the same counter name, so the dump shows a single rows line.
        counters.incrementCounter("rows", 5);
        counters.incrementCounter("rows", 7);
        counters.dump(MessageType.INFO);
        AsyncTimeCounterSet timers = new AsyncTimeCounterSet("Example timers");
        // inner is started inside outer and stopped before it, so outer's time covers inner's and
        // both span at least the 20 ms sleep.
        timers.startCounter("outer");
        timers.startCounter("inner");
        Thread.sleep(20);
        timers.stopCounter("inner");
        timers.stopCounter("outer");
        timers.dump(MessageType.INFO);
        // Closed by try-with-resources; with statisticsFrame true, the increment below lands in
        // the scope's own frame, because the engine's statistics always count into the top frame.
        try (LoggingScope scope = LoggerEngine.getInstance().createLoggingScope(Logger.GENERAL, MessageType.INFO, "Example scope", true)) {
            LoggerEngine.getInstance().getStatistics().incrementCounter("example work", 1_000_000L);
            // Written while the scope is still open, so it falls between the scope's start and
            // close lines.
            scope.writeMilestone("half way");
        }
        // Markers cover the counter and timer dumps, the scope lines and the engine's statistics
        // counter.
        printLog(agentLog, "Example counters", "rows:", "Example timers", "inner:", "outer:",
                "Example scope", "GENERAL:", "example work:");
    }

    /**
     * Sends one request with the given method and no body.
     */
    private static String http(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        try {
            // GET returns the body decoded with the platform charset and throws IOException on an
            // error status; every other method returns the status code as text.
            return method.equals("GET") ? new String(connection.getInputStream().readAllBytes()) : String.valueOf(connection.getResponseCode());
        } finally {
            // Runs on both paths so the connection is released even when reading fails.
            connection.disconnect();
        }
    }

    private static String perms(Path path) throws IOException {
        // Gives a string such as rw-------; on a file system without POSIX attributes
        // getPosixFilePermissions throws UnsupportedOperationException.
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }

    /**
     * Polls up to 100 times at 100 ms, ten seconds in all, and returns quietly when the condition
     * never holds; the caller's next step then sees the state as it is.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A first pause lets the telemetry thread take the record just added.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            if (condition.getAsBoolean()) {
                return;
            }
        }
    }

    private static void printLog(Path log, String... markers) throws IOException {
        // Reads the whole file on every call, so a line that matched an earlier call's markers can
        // print again.
        for (String line : Files.readAllLines(log)) {
            // A line prints once when it contains any of the markers.
            if (Stream.of(markers).anyMatch(line::contains)) {
                System.out.println("agent log| " + line);
            }
        }
    }
}
