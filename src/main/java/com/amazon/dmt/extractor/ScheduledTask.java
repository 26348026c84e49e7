/*
 * Base class for tasks run on an executor. Each task tracks its own lifecycle state, its
 * processing time and any stop request, and reports state changes to Observable observers. run()
 * sets RUNNING, calls the subclass's processData unless a stop was already requested, and then
 * settles on STOPPED, POSTPONED, COMPLETED or FAILED. stopTask sets a stopping flag that
 * processData is expected to poll. Only a task that is still waiting and whose future cancels is
 * moved to STOPPED directly. init() resets all state so the same object can be scheduled again.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.Log;

import java.util.EnumSet;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ScheduledTask extends Observable implements Runnable {
    /**
     * Once a task is in one of these states, stopTask leaves it unchanged.
     */
    private static final EnumSet<ProcessingState> COMPLETED_STATES = EnumSet.of(
            ProcessingState.STOPPED, ProcessingState.COMPLETED, ProcessingState.FAILED);

    /**
     * States in which the task has not started running, so cancelling its future is enough to stop
     * it.
     */
    private static final EnumSet<ProcessingState> WAITING_STATES = EnumSet.of(
            ProcessingState.UNKNOWN, ProcessingState.ENQUEUED, ProcessingState.POSTPONED);

    /**
     * The future returned by the executor, set after scheduling. It is volatile because stopTask
     * may read it on a thread other than the one that set it.
     */
    private volatile ScheduledFuture<?> selfFuture;
    private ProcessingState taskState = ProcessingState.UNKNOWN;
    private Throwable exception = null;
    /**
     * Start of the current timing interval; processingTime holds the sum of the intervals already
     * closed.
     */
    private AtomicLong processingTimeStamp = new AtomicLong(0L);
    private volatile long processingTime = 0L;
    private AtomicBoolean stopping = new AtomicBoolean(false);
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private AtomicBoolean postponed = new AtomicBoolean(false);

    public void init() {
        synchronized (this) {
            this.exception = null;
            this.processingTimeStamp.set(0L);
            this.processingTime = 0L;
            this.taskState = ProcessingState.UNKNOWN;
            this.stopping.set(false);
            this.stopped.set(false);
            this.postponed.set(false);
        }
    }

    public ProcessingState getState() {
        synchronized (this) {
            return taskState;
        }
    }

    private void setState(ProcessingState newState) {
        synchronized (this) {
            this.taskState = newState;
        }

        // Observers are notified after the lock is released, with the new state passed as the
        // argument.
        if (this.countObservers() > 0) {
            this.setChanged();
            this.notifyObservers(newState);
        }
    }

    void notifyController() {
        // is not synchronized and can call too late
        if (this.countObservers() > 0) {
            this.setChanged();
            this.notifyObservers(this.taskState);
        }
    }

    public ScheduledFuture<?> getSelfFuture() {
        return selfFuture;
    }

    public void setSelfFuture(ScheduledFuture<?> selfFuture) {
        this.selfFuture = selfFuture;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public long getProcessingTime() {
        // returns not actual data during processing

        return processingTime;
    }

    abstract void processData() throws Exception;
    public abstract double getProgress();

    @Override
    public void run() {
        setState(ProcessingState.RUNNING);
        ProcessingState logState = ProcessingState.RUNNING;
        try {
            processingTimeStamp.set(System.currentTimeMillis());
            try {
                // A stop requested before the task started skips processData entirely and ends as
                // STOPPED.
                if (stopping.get()) {
                    // initial stopping detection
                    stopped.set(true);
                } else {
                    processData();
                }
            } finally {
                // Runs in finally so that the elapsed time is counted even when processData
                // throws.
                updateProcessingTime();
            }

            // Stopped takes priority over postponed, which takes priority over completed.
            logState = stopped.get() ? ProcessingState.STOPPED
                    : postponed.get() ? ProcessingState.POSTPONED
                    : ProcessingState.COMPLETED;
            setState(logState);
        } catch (Throwable e) {
            // Any Throwable ends the task as FAILED, and the exception is kept for getException
            // and getExceptionMessage.
            Log.writeError(e);
            exception = e;
            logState = ProcessingState.FAILED;
            setState(logState);
        } finally {
            Log.writeInfo("The task(%d) finished with state %s in %d milliseconds", hashCode(), logState, processingTime);
        }
    }

    public boolean isStopping() {
        return stopping.get();
    }

    public boolean isStopped() {
        return stopped.get();
    }

    void setStopped(boolean value) {
        this.stopped.set(value);
    }

    public AtomicBoolean getPostponed() {
        return postponed;
    }

    void setPostponed(boolean postponed) {
        this.postponed.set(postponed);
    }

    public void stopTask() {
        boolean stateChanged = false;
        synchronized (this) {
            ProcessingState state = taskState;
            if (!COMPLETED_STATES.contains(state)) {
                stopping.set(true);
                Log.writeInfo("Set stopping flag for task(%d) in %s state.", hashCode(), state.toString());
                // cancel(false) never interrupts a running task. A successful cancel of a waiting
                // task marks it STOPPED here, because run() will not execute for it afterwards.
                if (WAITING_STATES.contains(state) && selfFuture != null && selfFuture.cancel(false)) {
                    // waiting tasks only, running tasks must perform stopping themselves internally
                    boolean cancelled = selfFuture.isCancelled();
                    Log.writeInfo("The task(%d) in %s state was%s cancelled.", hashCode(), state.toString(), cancelled ? "" : "n't");
                    if (cancelled) {
                        stopped.set(true);
                        taskState = ProcessingState.STOPPED;
                        stateChanged = true;
                    }
                }
            }
        }

        // observers are notified outside of the synchronized block
        if (stateChanged && this.countObservers() > 0) {
            this.setChanged();
            this.notifyObservers(taskState);
        }
    }

    void updateProcessingTime() {
        long currTime = System.currentTimeMillis();
        // Adds the time since the stored stamp and moves the stamp to now. Example: stamp 1000,
        // now 1250 adds 250 and leaves the stamp at 1250, so repeated calls never count the same
        // span twice.
        processingTime += currTime - processingTimeStamp.getAndSet(currTime);
    }

    public String getExceptionMessage() {
        // Gives an empty string instead of null when no exception was recorded.
        return (exception == null) ? "" : exception.getMessage();
    }
}
