/*
 * Shared no-op logger that DebugLogger.of returns for rejected trace ids; every write is dropped
 * and isEnabled reports false.
 */
package com.amazon.diagnostics.logger;

import java.util.function.Supplier;

final class DisabledDebugLogger extends DebugLogger {
    static final DebugLogger INSTANCE = new DisabledDebugLogger();

    private DisabledDebugLogger() {
        // The null subsystem and level are never read, since every method that uses them is
        // overridden here.
        super(null, null, "disabled");
    }

    @Override
    public void write(CharSequence message) {
        // No-op
    }

    @Override
    public void write(String messageTemplate, Object... args) {
        // No-op
    }

    @Override
    public void write(Supplier<String> messageSupplier) {
        // No-op
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
