package com.amazon.diagnostics.memory;

/**
 * An interface that describes a subscriber for {@link MemoryState} updates.
 */
public interface MemoryStateListener {
    /**
     * Notification with the current {@link MemoryState}
     * <br> During the call, this method should return as soon as possible
     * without excessive work, in order to not affect the normal execution.
     * @param event The current memory state
     */
    void onMemoryEvent(MemoryState event);
}
