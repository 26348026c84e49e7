/*
 * Holds a fractional progress value and elapsed milliseconds with a started flag; every setter of
 * progress or elapsed time also marks it started, so only the no-argument constructor or
 * setStarted(false) leaves it unstarted.
 */
package com.amazon.dmt.common;

public class Progress {

    private boolean isStarted;

    private double progress;

    private long elapsedTime = 0;

    public Progress() {
        this.isStarted = false;
        this.progress = 0;
        this.elapsedTime = 0;
    }

    public Progress(double progress, long elapsedTimeInMillis) {
        this.isStarted = true;
        this.progress = progress;
        this.elapsedTime = elapsedTimeInMillis;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean started) {
        isStarted = started;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Set progress and mark it as started.
     *
     * @param progress progress value
     */
    public void setProgress(double progress) {
        this.isStarted = true;
        this.progress = progress;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.isStarted = true;
        this.elapsedTime = elapsedTime;
    }

    /**
     * Accumulates rather than replaces, e.g. 1000 then increment(500) gives 1500, and marks the
     * progress started.
     */
    public void incrementElapsedTime(long elapsedTime) {
        this.isStarted = true;
        this.elapsedTime += elapsedTime;
    }
}
