package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;

import java.util.logging.Logger;

/**
 * Class implements resolving of loggers according to the special parameters.
 *
 * @see LoggerManager
 * @see LogContextType
 */
public final class LoggerResolver {
    private LoggerResolver() {
    }

    /**
     * Resolve of logger based on passed logContextType and association to criterionId.
     *
     * @param logContextType is type of running tasks
     *
     * @param logIds container of logging parameters to find specific criterion logger.
     * For considered general logger this parameter may be null.
     *
     * @return logger.
     */
    public static Logger getLogger(LogContextType logContextType, String... logIds) {

        // A null logContextType makes the switch throw NullPointerException.
        switch (logContextType) {
            case BASE_LOGGING: {
                return LoggerManager.getGeneralLogger();
            }

            case TASK_LOGGING: {
                if (CommonConst.isTaskLoggingMode()) {
                    // Only the first id is used. An empty id list fails on logIds[0] with
                    // ArrayIndexOutOfBoundsException.
                    if (logIds == null || logIds[0] == null) {
                        throw new IllegalArgumentException();
                    }
                    Logger selectedLogger = LoggerManager.getCriterionLogger(logContextType, logIds[0]);

                    // A task whose logger is not registered yet or already removed writes to the
                    // general log.
                    if (selectedLogger == null) {
                       return LoggerManager.getGeneralLogger();
                    } else {
                        return selectedLogger;
                    }
                } else {
                    return LoggerManager.getGeneralLogger();
                }
            }

            default: {
                return LoggerManager.getGeneralLogger();
            }
        }
    }

    /**
     * Resolve of general logger.
     *
     * @return logger.
     */
    public static Logger getLogger() {
        return LoggerManager.getGeneralLogger();
    }
}
