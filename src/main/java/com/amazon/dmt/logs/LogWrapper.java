/*
 * Holds a log context type and an id, and forwards each write to Log. It chooses the task-scoped
 * overload only when the type is TASK_LOGGING and the id is non-null and non-empty; otherwise it
 * uses the default logger. Both fields are final, so a wrapper keeps the same routing for its
 * whole life.
 */
package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;

public final class LogWrapper {
    private final LogContextType logContextType;

    private final String identificator;

    public LogWrapper() {
        // Both fields are null, so every write from this wrapper goes to the default logger.
        this(null, null);
    }

    public LogWrapper(
            final LogContextType logContextType,
            final String identificator) {
        this.logContextType = logContextType;
        this.identificator = identificator;
    }

    public void writeInfo(final String format, final Object... args) {
        // Example: type TASK_LOGGING with id "" fails this test and falls through to the default
        // logger, as does any other context type.
        if (logContextType != null && logContextType == LogContextType.TASK_LOGGING &&
                identificator != null && !identificator.isEmpty()) {

            Log.writeInfo(logContextType, identificator, format, args);
            return;
        }
        Log.writeInfo(format, args);
    }

    public void writeDebug(final String format, final Object... args) {
        if (logContextType != null && logContextType == LogContextType.TASK_LOGGING &&
                identificator != null && !identificator.isEmpty()) {

            Log.writeDebug(logContextType, identificator, format, args);
            return;
        }
        Log.writeDebug(format, args);
    }

    public void writeTrace(final String format, final Object... args) {
        if (logContextType != null && logContextType == LogContextType.TASK_LOGGING &&
                identificator != null && !identificator.isEmpty()) {

            Log.writeTrace(logContextType, identificator, format, args);
            return;
        }
        Log.writeTrace(format, args);
    }

    public void writeWarning(final String format, final Object... args) {
        if (logContextType != null && logContextType == LogContextType.TASK_LOGGING &&
                identificator != null && !identificator.isEmpty()) {

            Log.writeWarning(logContextType, identificator, format, args);
            return;
        }
        Log.writeWarning(format, args);
    }

    /**
     * Only the throwable-only error variant is offered here, and it follows the same routing rule
     * as the other writes.
     */
    public void writeError(final Throwable ex) {
        if (logContextType != null && logContextType == LogContextType.TASK_LOGGING &&
                identificator != null && !identificator.isEmpty()) {

            Log.writeError(logContextType, identificator, ex);
            return;
        }
        Log.writeError(ex);
    }
}
