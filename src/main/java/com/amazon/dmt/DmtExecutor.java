package com.amazon.dmt;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executor interface used to run Runnable tasks for DMT 
 */
public interface DmtExecutor {
        /**
         * Creates and executes a one-shot action that becomes enabled after the given delay.
         *
         * @param command the task to execute
         * @param delay the time from now to delay execution
         * @param unit the time unit of the delay parameter
         * @return a ScheduledFuture representing pending completion of the task
         */
        ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);
        
        /**
         * Creates and executes a periodic action that becomes enabled first
         * after the given initial delay, and subsequently with the given
         * period.
         *
         * @param command the task to execute
         * @param initialDelay the time to delay first execution
         * @param period the period between successive executions
         * @param unit the time unit of the initialDelay and period parameters
         * @return a ScheduledFuture representing pending completion of the task
         */
        ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit);
        
        /**
         * Submits a task for execution for immediate start and returns
         * a Future representing the pending completion of the task.
         *
         * @param task the task to submit
         * @return a Future representing pending completion of the task
         */
        Future<?> submit(Runnable task);
        
        /**
         * Attempts to stop all actively executing tasks, immediately.
         */
        void shutdownNow();
        
        /**
         * Signals not to create and execute any more tasks.
         */
        void shutdown();
        
        /**
         * @return  is active
         */
        boolean isActive();
        
        /**
         * @return active task count
         */
        int getActiveTaskCount();
        
        /**
         * @return enqueued task count
         */
        long getEnqueuedTaskCount();
        
        /**
         * @return completed task count
         */
        long getCompletedTaskCount();

        /**
         * @return string containing state info
         */
        String getStateInfo();
}
