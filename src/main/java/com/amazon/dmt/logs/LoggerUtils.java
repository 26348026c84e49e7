package com.amazon.dmt.logs;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Util that provides log handler level changing.
 */
public final class LoggerUtils {

    private LoggerUtils() {
    }

    /**
     * Writing in common logger all handlers level that are not OFF to level INFO for writing INFO records into any log handler.
     *
     * @param pattern is pattern of message.
     *
     * @param args is parameters of message.
     */
    public static void writeInfoIndependentFromLevel(String pattern, Object... args) {
        writeInfoIndependentFromLevel(LoggerManager.getGeneralLogger(), pattern, args);
    }

    /**
     * Writing in specific logger all handlers level that are not OFF to level INFO for writing INFO records into any log handler.
     *
     * @param logger is specified logger.
     *
     * @param pattern is pattern of message.
     *
     * @param args is parameters of message.
     */
    public static void writeInfoIndependentFromLevel(Logger logger, String pattern, Object... args) {
        // Returns without logging when the logger has no handlers of its own, even if its parent
        // has some.
        if (logger.getHandlers().length == 0) {
            return;
        }
        // Snapshot of the original levels for restoring afterwards. toMap throws
        // IllegalStateException if the same handler instance is attached twice.
        Map<Handler, Level> handlerMap = Arrays.stream(logger.getHandlers()).collect(Collectors.toMap(handler -> handler, Handler::getLevel));
        // Handlers at OFF stay silent. All others are set to exactly INFO, including those
        // stricter than INFO.
        handlerMap.entrySet().stream().filter(p -> p.getValue() != Level.OFF).forEach(p -> p.getKey().setLevel(Level.INFO));
        // The logger's own level must also admit INFO. The message is only formatted once the
        // record is accepted.
        logger.log(SctLevel.INFO, () -> String.format(pattern, args));
        handlerMap.entrySet().stream().forEach(pair -> pair.getKey().setLevel(pair.getValue()));
    }

    /**
     * Builds one line per handler, for example "java.util.logging.ConsoleHandler.level=INFO".
     * Returns an empty string when the logger has none.
     */
    public static String currentLoggerProps(Logger logger) {
        StringBuilder props = new StringBuilder();
        if (logger.getHandlers().length == 0) {
            return "";
        }

        props.append("Logging properties:\n");
        for (Handler handler : logger.getHandlers()) {
            props.append(handler.getClass().getName()).append(".level=").append(handler.getLevel()).append("\n");
        }

        return props.toString();
    }
}
