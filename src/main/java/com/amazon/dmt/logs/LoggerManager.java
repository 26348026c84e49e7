package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;
import com.amazon.dmt.tools.LoaderTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logging manager.
 */
public final class LoggerManager {
    /**
     * Name of logging properties file.
     */
    private static final String LOGGING_PROPERTIES_FILE_NAME = "logging.properties";
    /**
     * The general logger is the registered instance for this name. This field keeps a strong
     * reference to it, so every lookup by the same name returns this object.
     */
    private static final Logger logger = getLogger();
    private static final Formatter FORMATTER = CommonConst.getLogFormatter();
    private static Handler consoleHandler;
    private static boolean writeToConsole = true;
    /**
     * Container of Loggers of tasks when it is run in asynchronous multi-tasking mode.
     * In the case, run task loggers will write log records into task's own log files separated from general run log.
     */
    private static Map<LogContextType, Map<String, Logger>> criterionLoggers = new ConcurrentHashMap<>();

    /**
     * Guards createLoggerOf and removeLoggerOf, so checking and filling criterionLoggers happens
     * as one step.
     */
    private static Object lockObj = new Object();

    private LoggerManager() {
    }

    /**
     * Return of logger of general tasks.
     *
     * @return general logger.
     */
    public static Logger getGeneralLogger() {
        return logger;
    }

    /**
     * Return of logger of running tasks.
     *
     * @param logContextType is type of running tasks, it may be TASK_LOGGING or BASE_LOGGING.
     * @param criterionId is task id.
     *
     * @return specific criterion logger.
     */
    public static Logger getCriterionLogger(LogContextType logContextType, String criterionId) {
        Map<String, Logger> stringLoggerMap = criterionLoggers.get(logContextType);
        if (stringLoggerMap == null) {
            // No logger of this type has been created yet; LoggerResolver falls back to the
            // general logger on null.
            return null;
        }

        return stringLoggerMap.get(criterionId);
    }

    /**
     * Initialization of logging according to logging properties that is specified by a file path.
     *
     * @param loggingProperties is the file path of logging properties file.
     */
    public static synchronized void initLogging(String loggingProperties) {
        Path lpPath = null;

        if (loggingProperties != null && !loggingProperties.isEmpty()) {
            // Custom logging.properties from launch parameter
            lpPath = Paths.get(loggingProperties);
            // lpPath stays set even when the file is missing, so opening it below throws and the
            // catch falls back to default settings.
            if (!Files.exists(lpPath)) {
                Log.writeInfo("Specified logging.properties file doesn't exist (%s). Default logging setting is used.",
                                lpPath.toAbsolutePath().toString());
            }
        } else {
            // Local logging.properties
            lpPath = Paths.get(LOGGING_PROPERTIES_FILE_NAME);
            // Lookup order is the working directory, then the folder of the jar, otherwise default
            // settings.
            if (!Files.exists(lpPath)) {
                Path launchFolder = LoaderTools.getPathJar(LoggerManager.class).toAbsolutePath();
                lpPath = launchFolder.resolve(LOGGING_PROPERTIES_FILE_NAME);
                if (!Files.exists(lpPath)) {
                    lpPath = null;
                }
            }
        }

        try {
            if (lpPath != null) {
                Log.writeInfo("Reading logging.properties file: %s", lpPath.toAbsolutePath().toString());

                // readConfiguration may print to System.err; those messages go into this buffer
                // instead. Because System.setErr is global, other threads' stderr output in this
                // window is captured too.
                ByteArrayOutputStream stubStream = new ByteArrayOutputStream();
                PrintStream errStream = new PrintStream(stubStream, false, StandardCharsets.UTF_8);
                PrintStream stdErrStream = System.err;
                try (InputStream propertiesStream = Files.newInputStream(lpPath)) {
                    System.setErr(errStream);
                    LogManager.getLogManager().readConfiguration(
                                                    propertiesStream);
                } finally {
                    // Restored in finally so stderr comes back even if reading the configuration
                    // throws.
                    System.setErr(stdErrStream);
                }

                // A missing property keeps the current value. A non-numeric one throws
                // NumberFormatException, and values parsed before it stay applied.
                String limit = LogManager.getLogManager()
                                         .getProperty("java.util.logging.FileHandler.limit");
                CommonConst.setFileLimit(limit == null ? CommonConst.getFileLimit()
                                                       : Integer.parseInt(limit.trim()));

                String count = LogManager.getLogManager()
                                         .getProperty("java.util.logging.FileHandler.count");
                CommonConst.setFileCount(count == null ? CommonConst.getFileCount()
                                                       : Integer.parseInt(count.trim()));

                String taskC = LogManager.getLogManager()
                                         .getProperty("java.util.logging.FileHandler.taskCount");
                CommonConst.setTaskFileCount(taskC == null ? CommonConst.getTaskFileCount()
                                                           : Integer.parseInt(taskC.trim()));

                String taskL = LogManager.getLogManager()
                                         .getProperty("java.util.logging.FileHandler.taskLimit");
                CommonConst.setTaskFileLimit(taskL == null ? CommonConst.getTaskFileLimit()
                                                           : Integer.parseInt(taskL.trim()));
                String fileLevel = LogManager.getLogManager()
                        .getProperty("java.util.logging.FileHandler.level");
                String consoleLevel = LogManager.getLogManager()
                        .getProperty("java.util.logging.ConsoleHandler.level");
                LogManager.getLogManager()
                        .getProperty("java.util.logging.FileHandler.pattern");
                // For example "java.util.logging.ConsoleHandler, java.util.logging.FileHandler"
                // yields two entries, trimmed later. An absent property gives an empty array, so
                // neither handler is added.
                String[] handlers = LogManager.getLogManager()
                        .getProperty("handlers") == null ? new String[0] : LogManager.getLogManager()
                        .getProperty("handlers").trim().split(",");

                // Console level defaults to INFO and file level to ALL. An unknown level name
                // parses to null, and setting a null level throws, which lands in the catch below.
                init(handlers, CommonConst.DEFAULT_PATTERN, CommonConst.getLogPath(),
                        consoleLevel == null ? SctLevel.INFO : SctLevel.parse(consoleLevel.trim()),
                        fileLevel == null ? SctLevel.ALL : SctLevel.parse(fileLevel.trim()),
                        CommonConst.getFileCount(), CommonConst.getFileLimit()
                );

                // Set only after init returns. It blocks the default init below and makes
                // setWriteToConsole a no-op.
                CommonConst.setCustomLogInit(true);
            } else {
                Log.writeInfo("Default logging setting is used.");
            }
        } catch (Throwable th) {
            Log.writeError("Error reading logging.properties file: ", th);
            Log.writeInfo("Default logging setting is used.");
        }

        // Reached when no properties file was found or reading it failed.
        if (!CommonConst.isCustomLogInit()) {
            init(CommonConst.getLogPath(), SctLevel.INFO, SctLevel.INFO,
                CommonConst.getFileCount(), CommonConst.getFileLimit());
        }
    }

    /**
     * Method that changes log level for all handlers.
     *
     * @param level new level.
     */
    public static void changeLevelForAll(Level level) {
        // Only the general logger's own handlers change; task loggers keep their file handler
        // levels.
        Handler[] handlers = getLogger().getHandlers();
        for (int index = 0; index < handlers.length; index++) {
            handlers[index].setLevel(level);
        }
    }

    /**
     * Method that changes log level for a specific handler.
     *
     * @param className is handler class. May be ConsoleHandler or FileHandler.
     * @param level new level.
     */
    public static void changeLevelFor(Class className, Level level) {
        Handler[] handlers = getLogger().getHandlers();
        for (int index = 0; index < handlers.length; index++) {
            Handler handler = handlers[index];
            // Exact class match, so subclasses of the given handler class are not changed.
            if (handler.getClass() == className) {
                handler.setLevel(level);
            }
        }
    }

    private static Logger getLogger() {
        return Logger.getLogger("DmtLogger");
    }


    /**
     * Initializes default logger. It adds file handler and console handler.
     *
     * @param folder is logging folder.
     */
    public static void init(Path folder) {
        init(folder, Level.INFO, Level.ALL, CommonConst.getFileCount(), CommonConst.getFileLimit());
    }

    private static synchronized void init() {
        initLogging(null);
    }

    /**
     * Each call attaches new handlers without removing existing ones.
     */
    private static void init(Path folder, Level consoleLevel, Level fileLevel, int fileCount, int fileLimit) {
        try {
            if (!Files.exists(folder)) {
                Files.createDirectories(folder);
            }

            // Records do not reach the root logger's handlers, which would print them a second
            // time. The logger level is ALL so that filtering is left to each handler.
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.ALL);

            if (writeToConsole) {
                // Kept in the static field so setWriteToConsole can detach it later.
                consoleHandler = new ConsoleHandler();

                consoleHandler.setFormatter(FORMATTER);
                consoleHandler.setLevel(consoleLevel);
                logger.addHandler(consoleHandler);
            }

            Path path = folder.resolve(String.join("", CommonConst.DEFAULT_PATTERN));
            // append=false truncates earlier files. Rotation keeps fileCount files of up to
            // fileLimit bytes. A count below 1 or a negative limit throws
            // IllegalArgumentException, which the catch below does not handle.
            Handler fileHandler = new FileHandler(path.toAbsolutePath().toString(), fileLimit, fileCount, false);
            fileHandler.setFormatter(FORMATTER);
            fileHandler.setLevel(fileLevel);
            logger.addHandler(fileHandler);
        } catch (IOException | SecurityException ex) {
            // On failure the logger keeps whatever handlers were attached before the error.
            ex.printStackTrace();
        }
    }

    private static void init(String[] handlers, String fileNamePattern, Path folder, Level consoleLevel, Level fileLevel, int fileCount, int fileLimit) {
        try {
            if (!Files.exists(folder)) {
                Files.createDirectories(folder);
            }

            logger.setUseParentHandlers(false);
            logger.setLevel(Level.ALL);

            if (isConsoleContains(handlers)) {
                // Local only, so setWriteToConsole cannot detach it; that method is inert after a
                // custom init anyway.
                ConsoleHandler consoleHandler = new ConsoleHandler();

                consoleHandler.setFormatter(FORMATTER);
                consoleHandler.setLevel(consoleLevel);
                logger.addHandler(consoleHandler);
            }

            Path path = folder.resolve(String.join("", fileNamePattern));
            if (isFileContains(handlers)) {
                Handler fileHandler = new FileHandler(path.toAbsolutePath().toString(), fileLimit, fileCount, false);
                fileHandler.setFormatter(FORMATTER);
                fileHandler.setLevel(fileLevel);
                logger.addHandler(fileHandler);
            }
        } catch (IOException | SecurityException ex) {
            ex.printStackTrace();
        }
    }

    private static boolean isConsoleContains(String[] handlers) {
        // Entries are trimmed and matched to the full class name only.
        return handlers != null && Arrays.stream(handlers).filter(s -> s != null && "java.util.logging.ConsoleHandler".equals(s.trim())).count() > 0;
    }

    private static boolean isFileContains(String[] handlers) {
        return handlers != null && Arrays.stream(handlers).filter(s -> s != null && "java.util.logging.FileHandler".equals(s.trim())).count() > 0;
    }

    /**
     * Method for releasing of all handlers from main Logger.
     */
    public static void close() {
        close(logger);
    }

    /**
     * Method for releasing of all handlers of special Logger.
     */
    private static void close(Logger logger) {
        // Handlers are closed but remain attached to the logger.
        for (java.util.logging.Handler handler : logger.getHandlers()) {
            handler.close();
        }
    }

    /**
     * Management of log writing to console.
     * Will not have effect, if log was already initialized through logging.properties.
     *
     * @param flag the new value of flag.
     */
    public static void setWriteToConsole(boolean flag) {
        if (!CommonConst.isCustomLogInit()) {
            writeToConsole = flag;
            // Only disabling takes effect now. Enabling again adds no handler until the next
            // default init.
            if (consoleHandler != null && !flag) {
                logger.removeHandler(consoleHandler);
            }
        }
    }

    /**
     * Creating logger for task running in parallel mode.
     *
     * @param logContext context model, consists of criterionId, logging folder, etc.
     *
     * @throws IOException if the task log folder or file cannot be created.
     */
    static void createLoggerOf(ILogContext logContext) throws IOException {
        // Outside task logging mode no task loggers are created, so all records go to the general
        // logger.
        if (CommonConst.isTaskLoggingMode()) {
            synchronized (lockObj) {
                if (logContext != null
                        && logContext.getCriterionId() != null) {

                    // Only TASK_LOGGING contexts get their own logger.
                    if (logContext.getLogContextType() != null
                            && LogContextType.TASK_LOGGING == logContext.getLogContextType()) {
                        // Creating again for the same criterion id returns the same named logger
                        // with one more file handler.
                        Logger l = TaskLoggerFactory.createBy(logContext, logger);
                        if (criterionLoggers.get(LogContextType.TASK_LOGGING) == null){
                            criterionLoggers.put(LogContextType.TASK_LOGGING, new ConcurrentHashMap<>());
                        }

                        if (l != null) {
                            criterionLoggers.get(LogContextType.TASK_LOGGING)
                                      .put(logContext.getCriterionId(), l);
                        }
                    }
                }
            }
        }
    }

    /**
     * Release logger for stopped task running in parallel mode.
     *
     * @param logContext context model, consists of criterionId, logging folder, etc.
     *
     * @throws IOException declared for callers; closing the handlers does not raise it.
     */
    static void removeLoggerOf(ILogContext logContext) throws IOException {
        if (CommonConst.isTaskLoggingMode()) {
            synchronized (lockObj) {
                if (logContext != null
                        && logContext.getCriterionId() != null
                        && criterionLoggers.get(logContext.getLogContextType()) != null
                        && criterionLoggers.get(logContext.getLogContextType()).get(logContext.getCriterionId()) != null) {
                    // Removed before closing, so resolving this id afterwards yields the general
                    // logger.
                    Logger logger = criterionLoggers.get(logContext.getLogContextType()).remove(logContext.getCriterionId());
                    if (logger != null) {
                        close(logger);
                    }
                }
            }
        }
    }
}
