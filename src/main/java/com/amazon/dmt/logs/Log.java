/*
 * Static entry points that format a message and hand it to a logger from LoggerResolver at one of
 * the SctLevel levels. Each level has a variant for the default logger and one that picks a logger
 * by context type and task id. Messages are passed as suppliers, so String.format runs only when
 * the logger evaluates them.
 */
package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;

public final class Log {

    private Log() {}

    public static void writeInfo(final String format, final Object... args) {
        // The lambda captures format and args, and formatting waits until the logger asks for the
        // message text.
        LoggerResolver.getLogger().log(SctLevel.INFO, () -> String.format(format, args));
    }

    public static void writeInfo(
            final LogContextType logContextType,
            final String taskId,
            final String format,
            final Object... args) {

        LoggerResolver.getLogger(logContextType, taskId).log(SctLevel.INFO, () -> String.format(format, args));
    }

    public static void writeDebug(final String format, final Object... args) {
        LoggerResolver.getLogger().log(SctLevel.DEBUG, () -> String.format(format, args));
    }

    public static void writeDebug(
            final LogContextType logContextType,
            final String taskId,
            final String format,
            final Object... args) {

        LoggerResolver.getLogger(logContextType, taskId).log(SctLevel.DEBUG, () -> String.format(format, args));
    }

    public static void writeTrace(final String format, final Object... args) {
        LoggerResolver.getLogger().log(SctLevel.TRACE, () -> String.format(format, args));
    }

    public static void writeTrace(
            final LogContextType logContextType,
            final String taskId,
            final String format,
            final Object... args) {

        LoggerResolver.getLogger(logContextType, taskId).log(SctLevel.TRACE, () -> String.format(format, args));
    }

    public static void writeWarning(final String format, final Object... args) {
        LoggerResolver.getLogger().log(SctLevel.WARNING, () -> String.format(format, args));
    }

    public static void writeWarning(
            final LogContextType logContextType,
            final String taskId,
            final String format,
            final Object... args) {

        LoggerResolver.getLogger(logContextType, taskId).log(SctLevel.WARNING, () -> String.format(format, args));
    }

    public static void writeError(final Throwable ex) {
        // Logs only the exception's message through "%s", so a null message becomes the text
        // "null". The throwable is passed as well, so a formatter can append its stack trace.
        LoggerResolver.getLogger().log(SctLevel.ERROR, ex, () -> String.format("%s", ex.getMessage()));
    }

    /**
     * The throwable comes before the format arguments here because varargs must be the last
     * parameter.
     */
    public static void writeError(final String format, final Throwable ex, final Object... args) {
        LoggerResolver.getLogger().log(SctLevel.ERROR, ex, () -> String.format(format, args));
    }

    public static void writeError(
            final LogContextType logContextType,
            final String taskId,
            final Throwable ex) {

        // Task-scoped counterpart of writeError(Throwable): it uses the same message rule but is
        // routed by context type and task id.
        LoggerResolver.getLogger(logContextType, taskId)
                .log(SctLevel.ERROR, ex, () -> String.format("%s", ex.getMessage()));
    }

    public static void writeError(
            final LogContextType logContextType,
            final String taskId,
            final Throwable ex,
            final String format,
            final Object... args) {

        LoggerResolver.getLogger(logContextType, taskId).log(SctLevel.ERROR, ex, () -> String.format(format, args));
    }
}
