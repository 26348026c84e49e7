/*
 * Lazily created singleton that registers and unregisters task loggers through LoggerManager and
 * records each step in the task's own log. A null context is ignored and nothing is logged for it.
 */
package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;

import java.io.IOException;

public final class LogService {

    private static LogService instance;

    private LogService() {}

    public static LogService getInstance() {
        if (instance == null) {
            synchronized (LogService.class) {
                if (instance == null) {
                    instance = new LogService();
                }
            }
        }
        return instance;
    }

    public void createLoggerOf(ILogContext context) throws IOException {
        if (context == null) {
            return;
        }

        LoggerManager.createLoggerOf(context);

        // Written after creation, so the task-scoped lookup runs once the task logger has been
        // registered.
        Log.writeInfo(LogContextType.TASK_LOGGING, context.getCriterionId(),
                "Logger is created for task id=" + context.getCriterionId());
    }

    public void removeLoggerOf(ILogContext context) throws IOException {
        if (context == null) {
            return;
        }

        // Written before removal, while the task logger is still registered.
        Log.writeInfo(LogContextType.TASK_LOGGING, context.getCriterionId(),
                "Logger is removed for task id=" + context.getCriterionId());

        LoggerManager.removeLoggerOf(context);
    }
}
