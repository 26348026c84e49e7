/*
 * Builds a per-task logger from a log context. It creates the context's root folder if needed,
 * takes the logger named after the criterion id, chains it to a parent logger and attaches a
 * rotating file handler that appends. createBy does this work through static methods, and
 * getInstance only hands out a lazily created instance.
 */
package com.amazon.dmt.logs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Factory class for creating of loggers for selected criterions, when asynchronous tasks mode is enabled.
 */
final class TaskLoggerFactory {
    private static final Formatter LOG_FORMATTER = CommonConst.getLogFormatter();
    private static TaskLoggerFactory instance;

    private TaskLoggerFactory() {}

    static TaskLoggerFactory getInstance() {
        if (instance == null) {
            // Checked again under the lock, another thread may have created it meanwhile
            synchronized (TaskLoggerFactory.class) {
                if (instance == null) {
                    instance = new TaskLoggerFactory();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized on the class, so concurrent calls create folders and attach handlers one at a
     * time.
     */
    static synchronized Logger createBy(ILogContext logContext, Logger parentLogger) throws IOException {
        if (logContext != null
                && logContext.getCriterionId() != null) {
            Path taskLogsPath = Paths.get(logContext.getRootFolderName());

            if (!Files.exists(taskLogsPath)) {
                Files.createDirectories(taskLogsPath);
            }

            // Logger.getLogger returns an existing logger with the same name, so the criterion id
            // alone decides which logger a task gets.
            Logger taskLogger = Logger.getLogger("DmtTaskLogger" + logContext.getCriterionId());
            // With parent handlers enabled and the parent set, each record is written to the task
            // file and also passed to the parent logger's handlers.
            taskLogger.setUseParentHandlers(true);
            taskLogger.setParent(parentLogger);

            addFileHandler(logContext, taskLogsPath, taskLogger);
            return taskLogger;
        } else {
            throw new IllegalArgumentException("Argument logContext is required.");
        }
    }

    private static void addFileHandler(ILogContext logContext, Path taskLogsPath, Logger taskLogger) throws IOException {
        // With prefix "task_", id "42" and postfix ".log", the pattern is task_42_%g.log, and
        // FileHandler replaces %g with the rotation index 0, 1 and so on.
        Path path = taskLogsPath.resolve(logContext.getFilePrefix() + logContext.getCriterionId() + "_%g" + logContext.getFilePostfix());
        // Append mode keeps the existing content when a logger is created again for the same file,
        // and the size limit and file count come from the context.
        Handler fileHandler = new FileHandler(path.toAbsolutePath().toString(), logContext.getMaxFileSize(), logContext.getMaxFileCount(), true);
        fileHandler.setFormatter(LOG_FORMATTER);
        fileHandler.setLevel(CommonConst.getLogDefaultLevel());
        taskLogger.addHandler(fileHandler);
    }
}
