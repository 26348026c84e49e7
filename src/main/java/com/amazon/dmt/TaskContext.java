/*
 * Carries one task's state as a Serializable bean whose accessors read and write the fields with
 * no checks between them, so stopping and deleting, for example, can both be true at once. The
 * fixed serialVersionUID keeps stored instances readable while the fields stay the same.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.enums.TaskState;
import com.amazon.dmt.logs.LogContext;

import java.io.Serializable;

/**
 * Serializable state of one task: its state, its stop and delete flags, its log context and the
 * context of each sub-task.
 */
class TaskContext implements Serializable {

    private static final long serialVersionUID = -6602958327714381504L;

    private String taskId;
    private TaskState state;
    private boolean stopping;
    private boolean deleting;
    private LogContext logContext;
    /**
     * The array is stored and returned as the same reference, so changes made through it by one
     * holder are seen by every other holder; it is null until set.
     */
    private SubTaskContext[] subTaskContexts;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public boolean isStopping() {
        return stopping;
    }

    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public boolean isDeleting() {
        return deleting;
    }

    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    public LogContext getLogContext() {
        return logContext;
    }

    public void setLogContext(LogContext logContext) {
        this.logContext = logContext;
    }

    public SubTaskContext[] getSubTaskContexts() {
        return subTaskContexts;
    }

    public void setSubTaskContexts(SubTaskContext[] subTaskContexts) {
        this.subTaskContexts = subTaskContexts;
    }
}
