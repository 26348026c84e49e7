/*
 * Contract for a Runnable that takes rows of type T through put, is given two chunk callbacks
 * through setters, and can be stopped through stopProcessor.
 */
package com.amazon.dmt.extractor;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface RowProcessor<T> extends Runnable {
    void put(final T row);
    void setRegisterChunk(final Consumer<Integer> registerChunkCallable);
    void setFinishChunk(final BiConsumer<Integer, Long> finishChunkCallable);
    void stopProcessor();
    void run();
}
