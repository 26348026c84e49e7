/*
 * Lazily created process-wide singleton with no state or behavior of its own. getInstance creates
 * it once under a class lock and returns that same instance on every later call.
 */
package com.amazon.dmt.logs;

final class ExtendedLogEngine {
    private static ExtendedLogEngine instance;

    private ExtendedLogEngine() {}

    public static ExtendedLogEngine getInstance() {
        if (instance == null) {
            synchronized (ExtendedLogEngine.class) {
                if (instance == null) {
                    instance = new ExtendedLogEngine();
                }
            }
        }
        return instance;
    }
}
