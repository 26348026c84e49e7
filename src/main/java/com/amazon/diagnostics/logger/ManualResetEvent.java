package com.amazon.diagnostics.logger;

/**
 * <p>An event that stays signaled once set until it is explicitly reset; waiting threads block while it is not set.
 */
public class ManualResetEvent {
    private final Object sync = new Object();
    private volatile boolean open = false;

    public ManualResetEvent(boolean open) {
        this.open = open;
    }

    public void waitOne() throws InterruptedException {
        synchronized (sync) {
            // The loop re-checks the flag after each wakeup, since wait() may return spuriously.
            while (!open) {
                sync.wait();
            }
        }
    }

    public boolean waitOne(long milliseconds) throws InterruptedException {
        synchronized (sync) {
            if (open) {
                return true;
            } else {
                // After a timeout or an early wakeup, the current flag is returned, which may be
                // false.
                sync.wait(milliseconds);
                return open;
            }
        }
    }

    public void set() {
        synchronized (sync) {
            open = true;
            sync.notifyAll();
        }
    }

    public void reset() {
        // This is written without the lock; volatile makes it visible to other threads.
        open = false;
    }

}
