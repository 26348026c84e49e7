package com.amazon.diagnostics.statistics;

import com.amazon.diagnostics.logger.MessageType;

/**
 * This holds statistic that could be logged to log stream.
 */
public interface Statistics {
    /**
     * Construct debug string which contains all statistics and
     * logs it.
     *
     * @param messageLevel level to log statistic.
     */
    void dump(MessageType messageLevel);
}
