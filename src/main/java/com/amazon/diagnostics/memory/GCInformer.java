/*
 * Hooks into the JVM's garbage-collector beans to get a notification after each collection, logs a
 * summary of memory pools before and after it, keeps running statistics, and passes the collection
 * type on to registered listeners. subscribe() attaches one shared GcNotificationListener to every
 * collector bean, at most once because of the ATTACHED flag; addListener works before or after
 * subscribing. Each notification goes through handleNotification, which builds the log text, calls
 * calculateMemoryDiff to update the per-action and session-wide GCStats, and then notifies
 * listeners. dumpStatistics reads those same static statistics to log a summary.
 */
package com.amazon.diagnostics.memory;

import com.amazon.diagnostics.logger.Logger;
import com.amazon.diagnostics.logger.LoggerEngine;
import com.amazon.sct.util.FormatUtils;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public final class GCInformer {

    private GCInformer() {
    }

    /**
     * Guards subscribe() so that repeated calls, including the one in MemoryStateInformer's
     * constructor, register the handler only once.
     */
    private static AtomicBoolean ATTACHED = new AtomicBoolean(false);
    /**
     * One handler instance serves every collector bean, so its listener list and statistics are
     * shared across all collectors.
     */
    private static GcNotificationListener GC_NOTIFICATION_HANDLER = new GcNotificationListener();

    /**
     * Subscribes the notification handler to listen for garbage collection
     * events. The handler maintains collection statistics and logs key
     * collection details each time a collection occurs.
     */
    public static void subscribe() {
        // compareAndSet lets only the first caller attach, even when several threads call at once.
        // The flag is never reset, so a later call does nothing even if attaching failed.
        if (ATTACHED.compareAndSet(false, true)) {
            List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean bean : gcMxBeans) {
                try {
                    // A bean that is not a NotificationEmitter throws ClassCastException here. It
                    // is logged and the loop goes on with the other beans.
                    NotificationEmitter emitter = (NotificationEmitter) bean;
                    emitter.addNotificationListener(GC_NOTIFICATION_HANDLER, null, null);
                    Logger.GENERAL.writeInfo("Attached GC listener to " + bean.getName());
                } catch (Throwable e) {
                    Logger.GENERAL.writeError(e);
                }
            }
        }
    }

    public static void addListener(Listener listener) {
        GC_NOTIFICATION_HANDLER.addListener(listener);
    }

    /**
     * Reads the static statistics without locking, so a summary written during a collection may
     * mix values from before and after that collection.
     */
    public static void dumpStatistics() {
        StringBuilder builder = new StringBuilder("GC statistics:\n\t");
        builder.append(GcNotificationListener.sessionTotal);
        for (GCStats stats : GcNotificationListener.specificStats.values()) {
            builder.append("\n\t").append(stats);
        }
        Logger.GENERAL.writeInfo(builder);
    }

    public static interface Listener {
        void onGCFinished(GCType gcType);
    }

    public static enum GCType {
        MINOR_GC, MAJOR_GC;

        /**
         * Only the exact action "end of minor GC" maps to MINOR_GC. "end of global GC" and any
         * other or unknown action string fall through to MAJOR_GC.
         */
        public static GCType of(GarbageCollectionNotificationInfo gcInfo) {
            switch (gcInfo.getGcAction()) {
                case "end of minor GC":
                    return MINOR_GC;

                case "end of global GC":
                default:
                    return MAJOR_GC;
            }
        }
    }

    /**
     * Running totals for one group of collections. The max fields hold peak heap use before and
     * after a collection, sumCleaned holds the bytes freed, and timeMillis holds the summed
     * durations.
     */
    private static final class GCStats {
        private final String name;
        private long count;
        private long maxBeforeGC;
        private long maxAfterGC;
        private long sumCleaned;
        private long timeMillis;

        GCStats(String name) {
            this.name = name;
        }

        public void addEntry(long beforeGC, long afterGC, long millis) {
            count++;
            maxBeforeGC = Math.max(maxBeforeGC, beforeGC);
            maxAfterGC = Math.max(maxAfterGC, afterGC);
            // A collection that ends with more memory in use than it started with counts as zero
            // freed, not as a negative amount. For example, 300 MB before and 320 MB after adds 0.
            sumCleaned += Math.max(0, beforeGC - afterGC);
            timeMillis += millis;
        }

        @Override
        public String toString() {
            return toString(new StringBuilder()).toString();
        }

        /**
         * Appends to the caller's builder and returns it, which lets calculateMemoryDiff write the
         * stats straight into the log message without creating another string.
         */
        public StringBuilder toString(StringBuilder target) {
            return target
                .append(name)
                .append(": ")
                .append(count).append(" times in ")
                .append(timeMillis).append(" ms; ")
                .append(FormatUtils.memoryToString(maxBeforeGC))
                .append("..").append(FormatUtils.memoryToString(maxAfterGC))
                .append(" (").append(FormatUtils.memoryDiffToString(sumCleaned)).append(")");
        }
    }

    private static class GcNotificationListener implements NotificationListener {

        /**
         * Static, so they are shared by all instances. Only calculateMemoryDiff updates them, and
         * dumpStatistics reads them.
         */
        private static GCStats sessionTotal = new GCStats("Session Total");
        private static Map<String, GCStats> specificStats = new HashMap<>();
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Reused for every notification and cleared with setLength(0) first, so each message
         * starts empty.
         */
        private final StringBuilder cachedStringBuilder = new StringBuilder();

        @Override
        public void handleNotification(Notification notification, Object handback) {
            // Other notification types from the same emitters are ignored.
            if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {

                try {
                    CompositeData composite = (CompositeData)notification.getUserData();
                    GarbageCollectionNotificationInfo notificationInfo
                        = GarbageCollectionNotificationInfo.from(composite);

                    GcInfo gcInfo = notificationInfo.getGcInfo();
                    long spentMillis = gcInfo.getDuration();

                    // The duration is multiplied by 1,000,000, so the "GC time" counter grows in
                    // nanoseconds. For example, 12 ms adds 12,000,000.
                    LoggerEngine.getInstance().getStatistics().incrementCounter("GC time", spentMillis * 1_000_000L);

                    StringBuilder builder = cachedStringBuilder;
                    builder.setLength(0);
                    builder.append("GC: ").append(notificationInfo.getGcName());
                    builder.append(" performed ").append(notificationInfo.getGcAction());
                    builder.append(" #").append(gcInfo.getId());
                    builder.append(" caused by ").append(notificationInfo.getGcCause());
                    builder.append(" in ").append(spentMillis).append(" ms\n");

                    builder.append("Diff:");
                    GCType gcType = GCType.of(notificationInfo);
                    // The GC action string, not the collector name, is passed as the key.
                    // Per-collection statistics are therefore grouped by action, such as minor
                    // versus global.
                    calculateMemoryDiff(notificationInfo.getGcAction(), gcType, gcInfo, builder);

                    Logger.GENERAL.writeDebug(builder.toString());
                    // Listeners run only after the message is logged. An exception from a listener
                    // is caught below and logged, and any later listeners are then skipped for
                    // this collection.
                    notifyListeners(gcType);

                } catch (Exception e) {
                    Logger.GENERAL.writeError(e, "GC notification failed.");
                }
            }
        }

        private boolean addListener(Listener listener) {
            return listeners.add(listener);
        }

        private boolean removeListener(Listener listener) {
            return listeners.remove(listener);
        }

        private void notifyListeners(GCType gcType) {
            for (Listener listener : listeners) {
                listener.onGCFinished(gcType);
            }
        }

        private static void calculateMemoryDiff(String gcName, GCType type, GcInfo info, StringBuilder builder) {
            Map<String, MemoryUsage> usageBefore = info.getMemoryUsageBeforeGc();
            Map<String, MemoryUsage> usageAfter = info.getMemoryUsageAfterGc();
            long totalBefore = 0L, totalAfter = 0L, totalDiff = 0L;

            // Walks the pools in the "before" map and looks up each one by the same name in the
            // "after" map, adding both sides into the running totals.
            for (Map.Entry<String, MemoryUsage> memTypeEntry : usageBefore.entrySet()) {
                String memType = memTypeEntry.getKey();
                long beforeUsed = memTypeEntry.getValue().getUsed();
                totalBefore += beforeUsed;

                long afterUsed = usageAfter.get(memType).getUsed();
                totalAfter += afterUsed;

                long diff = afterUsed - beforeUsed;
                totalDiff += diff;

                // Pools whose usage did not change are left out of the message, but the Total line
                // is always written.
                if (diff != 0L) {
                    appendMemoryUsageLine(builder, memType, beforeUsed, afterUsed, diff);
                }
            }

            appendMemoryUsageLine(builder, "Total", totalBefore, totalAfter, totalDiff);

            // The first collection with a given action creates its stats entry, named "Session "
            // plus the action.
            GCStats specificTotal = specificStats.computeIfAbsent(gcName, (key) -> new GCStats("Session " + key));
            specificTotal.addEntry(totalBefore, totalAfter, info.getDuration());
            specificTotal.toString(builder.append("\n    "));

            // For a minor collection, the session's current maxAfterGC is recorded as the after
            // value, so only major collections can raise it. For example, after a major collection
            // from 500 MB to 200 MB, a minor one from 400 MB to 300 MB is recorded as 400..200 and
            // adds 200 MB to sumCleaned.
            long sessionTotalAfter = type == GCType.MAJOR_GC ? totalAfter : sessionTotal.maxAfterGC;
            sessionTotal.addEntry(totalBefore, sessionTotalAfter, info.getDuration());
            sessionTotal.toString(builder.append("\n    "));
        }

        private static void appendMemoryUsageLine(
            StringBuilder builder, String name, long before, long after, long diff
        ) {
            builder.append("\n    ").append(name).append(": ")
                .append(FormatUtils.memoryToString(before))
                .append("..").append(FormatUtils.memoryToString(after))
                .append(" (").append(FormatUtils.memoryDiffToString(diff)).append(")");
        }
    }
}
