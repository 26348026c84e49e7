/*
 * Wraps a ScheduledThreadPoolExecutor behind DmtExecutor, forwarding scheduling and shutdown calls
 * and reporting activity from its active count and queue. Threads are numbered per pool from 1 as
 * they are created.
 */
package com.amazon.dmt;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduled thread pool of a fixed size whose threads are named after the pool, e.g.
 * "Extractor-1".
 */
public class BaseDmtExecutor implements DmtExecutor {

    private final String name;
    private final ScheduledThreadPoolExecutor executor;

    public BaseDmtExecutor(String name, int poolSize) {
        this.name = name;
        // One counter per pool, so thread numbers restart at 1 in each pool and grow as threads
        // are created.
        AtomicInteger threadNumber = new AtomicInteger();
        ThreadFactory threadFactory = runnable ->
                new Thread(runnable, String.join("-", name, Integer.toString(threadNumber.incrementAndGet())));
        // poolSize is the core size; the executor's queue is unbounded, so the pool does not grow
        // beyond it.
        this.executor = new ScheduledThreadPoolExecutor(poolSize, threadFactory);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(command, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // A run that throws suppresses all later runs, as ScheduledThreadPoolExecutor does for
        // periodic tasks.
        return executor.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public void shutdownNow() {
        executor.shutdownNow();
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * True while a task runs or waits in the queue, delayed ones included.
     */
    @Override
    public boolean isActive() {
        // A periodic task sits in the queue between runs, so a pool holding a scheduleAtFixedRate
        // task stays active until that task is cancelled or the pool shut down; getActiveCount is
        // an approximation.
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    @Override
    public int getActiveTaskCount() {
        return executor.getActiveCount();
    }

    @Override
    public long getEnqueuedTaskCount() {
        return executor.getQueue().size();
    }

    @Override
    public long getCompletedTaskCount() {
        return executor.getCompletedTaskCount();
    }

    @Override
    public String getStateInfo() {
        // E.g. "Extractor: [pool size = 2, active = 1, enqueued = 0, completed = 5]".
        return String.format("%s: [pool size = %d, active = %d, enqueued = %d, completed = %d]",
                name, executor.getPoolSize(), getActiveTaskCount(), getEnqueuedTaskCount(), getCompletedTaskCount());
    }

    /**
     * Hands out the underlying executor, so callers can use it past this wrapper.
     */
    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }
}
