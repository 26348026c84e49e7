/*
 * Process-wide logging settings held in static fields: file name parts, rotation counts and size
 * limits for the main log and for task logs, the root paths of both, the default level, two mode
 * flags and the shared line formatter. Only formatting is synchronized, so settings such as the
 * task log path are meant to be set before readers use them. LogContext reads the task path once,
 * when that class is first loaded.
 */
package com.amazon.dmt.logs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class CommonConst {
    private CommonConst() {}

    public static final String PREFIX_LOG_FILE_NAME = "aws-sct-extractor-";

    public static final String POSTFIX_LOG_FILE_NAME = ".log";

    /**
     * Yields "aws-sct-extractor-%g.log"; in java.util.logging file patterns, %g stands for the
     * rotation generation number.
     */
    public static final String DEFAULT_PATTERN = String.join("", PREFIX_LOG_FILE_NAME, "%g", POSTFIX_LOG_FILE_NAME);

    public static final String TASK_LOG_FOLDER_NAME = "logs";

    /**
     * SimpleDateFormat is not thread-safe, and the formatter's synchronized format method is what
     * serializes access to this shared instance.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static final Formatter logFormatter = initFormatter();

    public static Formatter getLogFormatter() {
        return logFormatter;
    }

    /**
     * Count and limit pairs: this pair is for the main log, and the task pair is copied into each
     * LogContext when it is built. Their setters are package-private, so only code in this package
     * can change them.
     */
    private static int fileCount = 10;

    private static int fileLimit = 2000000000;

    private static int taskFileCount = 10;

    private static int taskFileLimit = 10000000;

    private static Path logPath;

    private static Path taskLogPath;

    private static Level LogDefaultLevel = Level.ALL;

    private static boolean taskLoggingMode = true;

    private static boolean customLogInit = false;

    static int getFileCount() {
        return fileCount;
    }

    static void setFileCount(int fileCount) {
        CommonConst.fileCount = fileCount;
    }

    static int getFileLimit() {
        return fileLimit;
    }

    static void setFileLimit(int fileLimit) {
        CommonConst.fileLimit = fileLimit;
    }

    static int getTaskFileCount() {
        return taskFileCount;
    }

    static void setTaskFileCount(int taskFileCount) {
        CommonConst.taskFileCount = taskFileCount;
    }

    static int getTaskFileLimit() {
        return taskFileLimit;
    }

    static void setTaskFileLimit(int taskFileLimit) {
        CommonConst.taskFileLimit = taskFileLimit;
    }

    public static Path getLogPath() {
        return logPath;
    }

    public static void setLogPath(Path logPath) {
        CommonConst.logPath = logPath;
    }

    public static Path getTaskLogPath() {
        return taskLogPath;
    }

    public static void setTaskLogPath(Path taskLogPath) {
        CommonConst.taskLogPath = taskLogPath;
    }

    public static Level getLogDefaultLevel() {
        return LogDefaultLevel;
    }

    public static void setLogDefaultLevel(Level logDefaultLevel) {
        LogDefaultLevel = logDefaultLevel;
    }

    public static boolean isTaskLoggingMode() {
        return taskLoggingMode;
    }

    public static void setTaskLoggingMode(boolean taskLoggingMode) {
        CommonConst.taskLoggingMode = taskLoggingMode;
    }

    public static boolean isCustomLogInit() {
        return customLogInit;
    }

    public static void setCustomLogInit(boolean customLogInit) {
        CommonConst.customLogInit = customLogInit;
    }

    private static Formatter initFormatter() {
        return new Formatter() {
            @Override
            public synchronized String format(final LogRecord record) {
                // The prefix is a timestamp taken at format time rather than from the record, then
                // the thread id right-aligned in four columns, so thread 12 renders as "[  12]",
                // then the level name from SctLevel left-aligned in seven columns.
                final String messagePreffix = String.format(
                        "%s [%4d]: %-7s ", DATE_FORMAT.format(new Date()), Thread.currentThread().getId(),
                        SctLevel.getLevel(record.getLevel().intValue()).getName());

                // With an exception attached, the stack trace follows the message after a line
                // break, and an extra newline ends the entry.
                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    pw.println();
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    return String.join("", messagePreffix, record.getMessage(), "\n", sw.toString(), "\n");
                }
                return String.join("", messagePreffix, record.getMessage(), "\n");
            }
        };
    }
}
