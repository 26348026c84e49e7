/*
 * Records the status of one processing stage of a sub-task: its state, fractional progress,
 * processing time, attempt count, an optional message and the scheduled task handle that runs it.
 * Jackson leaves the rerun timeout and the task handle out of JSON, and omits any other field that
 * still holds its initial value. The update overloads overwrite state, time, progress and message
 * in one call and can also bump the attempt counter, so callers usually report a stage through
 * update rather than through the individual setters.
 */
package com.amazon.dmt.common;

import com.amazon.dmt.extractor.ProcessingState;
import com.amazon.dmt.extractor.ScheduledTask;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * At class level NON_DEFAULT compares each field with a freshly constructed instance, so values
 * such as state UNKNOWN, attempt 0 or a null message are not written.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ProcessingInfo implements Serializable {

    private static final long serialVersionUID = -4384687629363941752L;

    // Default interval in milliseconds between attempts to reschedule a sub-task
    @JsonIgnore
    private final static int RERUN_TIMEOUT = 30 * 1000;

    // The field shows current state of the sub-task processing.
    private ProcessingState state = ProcessingState.UNKNOWN;

    /**
     * Sub-task processing progress.
     */
    private double progress;

    // Net processing time run by processing request for the sub-task
    private long netProcessingTime = 0;

    // The field keeps the current processing attempt for the sub-task.
    private int attempt = 0;

    // Time out in milliseconds between attempts to re-submit the sub-task
    @JsonIgnore
    private int rerunTimeout = RERUN_TIMEOUT;

    private String message;

    /**
     * Only the live schedule handle; it is excluded from JSON output and only reachable through
     * its getter and setter.
     */
    @JsonIgnore
    private ScheduledTask processingTask;

    public ProcessingState getState() {
        return state;
    }

    public void setState(ProcessingState state) {
        this.state = state;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public long getNetProcessingTime() {
        return netProcessingTime;
    }

    /**
     * Replaces the total, unlike addNetProcessingTime, which accumulates; update() uses this
     * replacing form.
     */
    public void setNetProcessingTime(long netProcessingTime) {
        this.netProcessingTime = netProcessingTime;
    }

    /**
     * Adds to the running total, e.g. 1000 followed by add(250) gives 1250.
     */
    public void addNetProcessingTime(long netProcessingTime) {
        this.netProcessingTime += netProcessingTime;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public void increaseAttempt() {
        this.attempt++;
    }

    public int getRerunTimeout() {
        return rerunTimeout;
    }

    public void setRerunTimeout(int rerunTimeout) {
        this.rerunTimeout = rerunTimeout;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ScheduledTask getProcessingTask() {
        return processingTask;
    }

    public void setProcessingTask(ScheduledTask processingTask) {
        this.processingTask = processingTask;
    }

    /**
     * Passing null as the message means any earlier message is cleared, not kept.
     */
    public void update(ProcessingState state, double progress, long elapsedTime, boolean increaseAttempt) {
        update(state, progress, elapsedTime, increaseAttempt, null);
    }

    /**
     * Elapsed time replaces the stored total rather than adding to it; e.g. update(RUNNING, 0.5,
     * 1200, true) on attempt 2 leaves state RUNNING, progress 0.5, time 1200 and attempt 3.
     */
    public void update(ProcessingState state, double progress, long elapsedTime, boolean increaseAttempt, String message) {
        this.setState(state);
        this.setNetProcessingTime(elapsedTime);
        this.setProgress(progress);
        this.setMessage(message);
        if (increaseAttempt)
            this.increaseAttempt();
    }

}
