package com.amazon.diagnostics.telemetry;

/**
 * Handler of telemetry result exceptions.
 * Implement {@code handle} method to handle result exceptions.
 */
public interface ResultHandler {
    /**
     * Handle method.
     */
    void handle();

    /**
     * Flag for infinite running {@code handle} method.
     * <b>Attention!</b>
     * Must be {@code false} if {@code ResultHandler} should be handled once.
     *
     * @return {@code true} if {@code ResultHandler} should be handled in infinite loop,
     * {@code false} to handle once.
     */
    boolean continueHandling();
}
