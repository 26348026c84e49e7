/*
 * Tracks JVM heap use and turns the outcome of each garbage collection into a three-level
 * MemoryState that is pushed to subscribers. The singleton is created eagerly; it starts a daemon
 * MemoryChecker thread and registers itself with GCInformer. Each onGCFinished call compares the
 * remaining memory with the configured percentage and stores one GcEvent in an atomic slot. The
 * checker thread wakes up periodically, refreshes the usage figures, takes and resets that slot,
 * works out the next state through updateMemoryState, logs changes, and sends the current state to
 * every MemoryStateListener.
 */
package com.amazon.diagnostics.memory;

import static com.amazon.diagnostics.memory.MemoryState.LOW_MEMORY;
import static com.amazon.diagnostics.memory.MemoryState.MEMORY_THRESHOLD_REACHED;
import static com.amazon.diagnostics.memory.MemoryState.NORMAL_MEMORY;

import com.amazon.diagnostics.logger.Logger;
import com.amazon.diagnostics.logger.MessageType;
import com.amazon.diagnostics.util.LoggerUtils;
import com.amazon.sct.util.FormatUtils;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class MemoryStateInformer implements GCInformer.Listener {

    private enum GcEvent {
        NO_CHANGES,
        GC_FINISHED_WITH_NORMAL_MEMORY,
        THRESHOLD_REACHED_ON_MINOR_GC,
        THRESHOLD_REACHED_ON_MAJOR_GC
    }

    private static final MemoryStateInformer INSTANCE = new MemoryStateInformer();

    private final Thread informerThread;
    private final CopyOnWriteArrayList<MemoryStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The usage fields are volatile and are written both by the checker thread and by the thread
     * that delivers GC notifications, so getters see the latest sample.
     */
    private volatile long usedMemory = 0L;
    private volatile long freeMemory = 0L;
    private volatile long totalMemory = 0L;
    private volatile long maxMemory = 0L;
    private final AtomicReference<GcEvent> gcEvent = new AtomicReference<>(GcEvent.NO_CHANGES);

    private volatile MemoryState state = NORMAL_MEMORY;

    /**
     * The checker thread starts before the GC listener is registered. Until the first collection
     * it only sees NO_CHANGES and keeps NORMAL_MEMORY.
     */
    private MemoryStateInformer() {
        MemoryChecker checker = new MemoryChecker();
        informerThread = new Thread(checker, "Memory State Informer");
        informerThread.setDaemon(true);
        informerThread.start();

        GCInformer.addListener(this);
        GCInformer.subscribe(); // If it's already subscribed, the method does nothing.
    }

    public static MemoryStateInformer getInstance() {
        return INSTANCE;
    }

    public long usedMemory() {
        return usedMemory;
    }

    public long freeMemory() {
        return freeMemory;
    }

    public long totalMemory() {
        return totalMemory;
    }

    public long maxMemory() {
        return maxMemory;
    }

    public MemoryState memoryState() {
        return state;
    }

    public String usedMemoryText() {
        return FormatUtils.memoryToString(usedMemory);
    }

    public String freeMemoryText() {
        return FormatUtils.memoryToString(freeMemory);
    }

    public String totalMemoryText() {
        return FormatUtils.memoryToString(totalMemory);
    }

    public String maxMemoryText() {
        return FormatUtils.memoryToString(maxMemory);
    }

    @Override
    public void onGCFinished(GCInformer.GCType type) {
        // Runs on the thread that delivers the GC notification. It takes a fresh memory sample and
        // overwrites any event the checker has not yet consumed, so only the last collection
        // between two checks counts.
        GcEvent newGcEvent = isMemoryOverThreshold() ? (
            type == GCInformer.GCType.MINOR_GC ? GcEvent.THRESHOLD_REACHED_ON_MINOR_GC
                : GcEvent.THRESHOLD_REACHED_ON_MAJOR_GC
            ) : GcEvent.GC_FINISHED_WITH_NORMAL_MEMORY;
        gcEvent.set(newGcEvent);
    }

    public void addListener(MemoryStateListener listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    public void removeListener(MemoryStateListener listener) {
        listeners.remove(listener);
    }

    private void fireMemoryEvent(MemoryState event) {
        listeners.forEach(listener -> {
            try {
                listener.onMemoryEvent(event);
            } catch (Throwable t) {
                Logger.GENERAL.writeError(t, "MemoryEventListener thrown an exception.");
            }
        });
    }

    public void cancel() {
        informerThread.interrupt();
    }

    /**
     * A minor-GC warning only moves NORMAL_MEMORY up to MEMORY_THRESHOLD_REACHED. A major-GC
     * warning always gives LOW_MEMORY, and any collection that leaves enough free memory returns
     * the state to NORMAL_MEMORY.
     */
    private MemoryState updateMemoryState(MemoryState oldState, GcEvent event) {
        switch (event) {
            case NO_CHANGES:
                return oldState;

            case GC_FINISHED_WITH_NORMAL_MEMORY:
                return NORMAL_MEMORY;

            case THRESHOLD_REACHED_ON_MINOR_GC:
                // New warning should only be triggered after reverted to NORMAL_MEMORY state
                if (oldState == NORMAL_MEMORY) {
                    return MEMORY_THRESHOLD_REACHED;
                } else {
                    return oldState;
                }

            case THRESHOLD_REACHED_ON_MAJOR_GC:
                return LOW_MEMORY;

            default:
                throw new IllegalArgumentException();
        }
    }

    private void updateMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();

        maxMemory = max;
        totalMemory = total;
        freeMemory = free;
        usedMemory = (total - free);
    }

    private boolean isMemoryOverThreshold() {
        updateMemoryUsage();
        return getRemainPercent() < LoggerUtils.getRemainMemoryPercent();
    }

    /**
     * Uses integer percent of the maximum heap, rounded down. For example, a max of 1000 MB with
     * 850 MB used gives (150 * 100) / 1000 = 15, which is then compared against
     * LoggerUtils.getRemainMemoryPercent().
     */
    private long getRemainPercent() {
        long max = maxMemory;
        long used = usedMemory;
        return ((max - used) * 100) / max;
    }

    private final class MemoryChecker implements Runnable {
        @Override
        public void run() {
            while (true) {
                updateMemoryUsage();

                // getAndSet consumes the event, so each stored GC outcome is applied once and
                // later ticks see NO_CHANGES.
                GcEvent event = gcEvent.getAndSet(GcEvent.NO_CHANGES);
                MemoryState newState = updateMemoryState(state, event);

                if (state != newState) {
                    // Relies on the declaration order NORMAL_MEMORY, MEMORY_THRESHOLD_REACHED,
                    // LOW_MEMORY. A move toward LOW_MEMORY is logged as a warning, and a move back
                    // down as info.
                    MessageType messageLevel = newState.compareTo(state) > 0 ? MessageType.WARNING : MessageType.INFO;
                    Logger.GENERAL.write(messageLevel, "Memory state changed to %s (Used:%s Free:%s Total:%s Max:%s)",
                        newState, usedMemoryText(), freeMemoryText(), totalMemoryText(), maxMemoryText());
                    state = newState;
                }

                updateMemoryUsage();
                // Listeners get the state on every tick, not only when it changes. A failing
                // listener is logged and does not stop the others.
                fireMemoryEvent(state);
                Logger.GENERAL.writeTrace(
                    () -> String.format("Memory state: %s Used:%s Free:%s Total:%s Max:%s",
                    state, usedMemoryText(), freeMemoryText(), totalMemoryText(), maxMemoryText()));

                try {
                    // The configured period is never allowed below one second. Interrupting the
                    // thread through cancel() while it sleeps ends the loop for good.
                    Thread.sleep(Math.max(1000L, LoggerUtils.getMemoryCheckPeriodMillis()));
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }
}
