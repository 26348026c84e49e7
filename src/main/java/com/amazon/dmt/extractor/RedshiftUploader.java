/*
 * Routes Redshift tasks to two scheduled pools: cleaning and truncating tasks go to QueryPool, and
 * copying and finalizing tasks go to CopyPool. The addTask overloads schedule a task and store the
 * returned future on it through setSelfFuture. The generic DmtExecutor methods dispatch on the
 * runtime type and return the future instead. Shutdown, task counts and state text cover both
 * pools, and instances are obtained only through createInstance.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.BaseDmtExecutor;
import com.amazon.dmt.DmtExecutor;
import com.amazon.dmt.logs.Log;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RedshiftUploader implements DmtExecutor {

    private final BaseDmtExecutor copyExecutor;
    private final BaseDmtExecutor queryExecutor;


    /**
     * copyPoolCapacity goes to the CopyPool executor and servicePoolCapacity to the QueryPool
     * executor.
     */
    private RedshiftUploader(final int copyPoolCapacity, final int servicePoolCapacity) {
        copyExecutor = new BaseDmtExecutor("CopyPool", copyPoolCapacity);
        queryExecutor = new BaseDmtExecutor("QueryPool", servicePoolCapacity);
    }


    public static RedshiftUploader createInstance(final int copyPoolCapacity, final int servicePoolCapacity) {
        final RedshiftUploader redshiftUploader = new RedshiftUploader(copyPoolCapacity, servicePoolCapacity);
        return redshiftUploader;
    }


    /**
     * The timeout is used as the scheduling delay in milliseconds. The resulting future is handed
     * back to the task itself.
     */
    private void addCopyingTask(final RedshiftUploadingTaskV2 task, final long timeout) {
        task.setSelfFuture(copyExecutor.schedule(task, timeout, TimeUnit.MILLISECONDS));
    }
    private void addCopyingTask(final RedshiftUploadingTaskV2 task, final long timeout, final TimeUnit unit) {
        task.setSelfFuture(copyExecutor.schedule(task, timeout, unit));
    }

    private void addServiceTask(final RedshiftUploadingTaskV2 task, final long timeout) {
        task.setSelfFuture(queryExecutor.schedule(task, timeout, TimeUnit.MILLISECONDS));
    }
    private void addServiceTask(final RedshiftUploadingTaskV2 task, final long timeout, final TimeUnit unit) {
        task.setSelfFuture(queryExecutor.schedule(task, timeout, unit));
    }


    /**
     * Zero delay: the task is scheduled immediately on the query pool.
     */
    public void addTask(final RedshiftCleaningTask task) {
        addServiceTask(task, 0L);
    }

    public void addTask(final RedshiftTruncatingTask task) {
        addServiceTask(task, 0L);
    }

    public void addTask(final RedshiftCopyingTaskV2 task) {
        addCopyingTask(task, 0L);
    }

    public void addTask(final RedshiftFinalizingTaskV2 task) {
        addCopyingTask(task, 0L);
    }

    /**
     * The timeout is passed through as a delay in milliseconds, not as a limit on run time.
     */
    public void addTask(final RedshiftCleaningTask task, long timeout) {
        addServiceTask(task, timeout);
    }

    public void addTask(final RedshiftTruncatingTask task, long timeout) {
        addServiceTask(task, timeout);
    }

    public void addTask(final RedshiftCopyingTaskV2 task, long timeout) {
        addCopyingTask(task, timeout);
    }

    public void addTask(final RedshiftFinalizingTaskV2 task, long timeout) {
        addCopyingTask(task, timeout);
    }


    /**
     * Dispatches by instanceof. Unlike addTask, the future is returned to the caller and not
     * stored on the task. Any other Runnable gets an IllegalArgumentException with no message.
     */
    @Override
    public ScheduledFuture<?> schedule(final Runnable task, final long delay, final TimeUnit unit) {
        if (task instanceof RedshiftCleaningTask || task instanceof RedshiftTruncatingTask) {
            return queryExecutor.schedule(task, delay, unit);
        } else if (task instanceof RedshiftCopyingTaskV2 || task instanceof RedshiftFinalizingTaskV2) {
            return copyExecutor.schedule(task, delay, unit);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, final long initialDelay, final long period, final TimeUnit unit) {
        if (task instanceof RedshiftCleaningTask || task instanceof RedshiftTruncatingTask) {
            return queryExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
        } else if (task instanceof RedshiftCopyingTaskV2 || task instanceof RedshiftFinalizingTaskV2) {
            return copyExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Future<?> submit(final Runnable task) {
        if (task instanceof RedshiftCleaningTask || task instanceof RedshiftTruncatingTask) {
            return queryExecutor.schedule(task, 0, TimeUnit.MILLISECONDS);
        } else if (task instanceof RedshiftCopyingTaskV2 || task instanceof RedshiftFinalizingTaskV2) {
            return copyExecutor.schedule(task, 0, TimeUnit.MILLISECONDS);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void shutdownNow() {
        copyExecutor.shutdownNow();
        queryExecutor.shutdownNow();
    }

    @Override
    public void shutdown() {
        final ScheduledThreadPoolExecutor copyInstance = copyExecutor.getExecutor();
        final ScheduledThreadPoolExecutor queryInstance = queryExecutor.getExecutor();

        copyInstance.shutdown();
        queryInstance.shutdown();

        try {
            boolean copyExecutorTerminated;
            boolean queryExecutorTerminated;

            do {
                // The isTerminated check short-circuits, so a pool that has already finished is
                // not waited on again in later passes.
                copyExecutorTerminated = (copyInstance.isTerminated() || copyInstance.awaitTermination(30, TimeUnit.SECONDS));
                queryExecutorTerminated = (queryInstance.isTerminated() || queryInstance.awaitTermination(30, TimeUnit.SECONDS));

                Log.writeTrace("RedshiftUploader is awaiting for termination. State: %s", getStateInfo());
            } while (!copyExecutorTerminated || !queryExecutorTerminated);
        } catch (final InterruptedException ex) {
            Log.writeInfo("RedshiftUploader was interrupted.");
            // Restores the interrupt flag and returns, even if a pool may still be running.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isActive() {
        // Reports active only when both pools are active.
        return copyExecutor.isActive() && queryExecutor.isActive();
    }

    @Override
    public int getActiveTaskCount() {
        // The counts here and below are plain sums over the two pools.
        return copyExecutor.getActiveTaskCount() + queryExecutor.getActiveTaskCount();
    }

    @Override
    public long getEnqueuedTaskCount() {
        return copyExecutor.getEnqueuedTaskCount() + queryExecutor.getEnqueuedTaskCount();
    }

    @Override
    public long getCompletedTaskCount() {
        return copyExecutor.getCompletedTaskCount() + queryExecutor.getCompletedTaskCount();
    }

    @Override
    public String getStateInfo() {
        // Produces "Redshift Uploader: " followed by the copy pool state, "; " and the query pool
        // state.
        return "Redshift Uploader: " + copyExecutor.getStateInfo() + "; " + queryExecutor.getStateInfo();
    }
}
