/*
 * Holds a task and its sub-task records and derives the task's overall state from the sub-task
 * states. Each SubTaskInfo passed to setSubTaskInfoList gets this object as an observer; when one
 * notifies, update() calls updateTaskState, which ranks the sub-task states to choose a task state
 * and applies it through setState. setState in turn notifies this object's own observers when the
 * state really changes, so a change flows from sub-task to task to whoever watches the task.
 * Stopping and deleting are separate atomic flags read by isTerminated, and state reads and writes
 * synchronize on the instance.
 */
package com.amazon.dmt.common;

import com.amazon.dmt.common.enums.SubTaskState;
import com.amazon.dmt.common.enums.TaskState;
import com.amazon.dmt.extractor.Endpoint;
import com.amazon.dmt.extractor.S3Endpoint;
import com.amazon.dmt.extractor.Task;
import com.amazon.dmt.extractor.enums.EndpointType;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.logs.LogContext;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static com.amazon.dmt.common.enums.TaskState.*;

/**
 * Acts both as an Observable whose watchers receive TaskState values and as an Observer of its
 * sub-tasks.
 */
public class TaskInfo extends Observable implements Observer, Serializable {

    private static final long serialVersionUID = -3762029259399209823L;

    private Task task;

    private TaskState state;

    private List<SubTaskInfo> subTaskInfoList;

    private AtomicBoolean stopping = new AtomicBoolean(false);

    private AtomicBoolean deleting = new AtomicBoolean(false);

    private LogContext logContext;

    public TaskInfo() {
    }

    /**
     * The list must be non-null, since setSubTaskInfoList iterates it to register this object as
     * observer of every entry.
     */
    public TaskInfo(Task task, TaskState state, List<SubTaskInfo> subTaskInfoList) {
        this.task = task;
        this.state = state;
        setSubTaskInfoList(subTaskInfoList);
    }

    public TaskInfo(Task task, TaskState state, List<SubTaskInfo> subTaskInfoList, LogContext logContext) {
        this.task = task;
        this.state = state;
        setSubTaskInfoList(subTaskInfoList);
        this.logContext = logContext;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public TaskState getState() {

        synchronized (this) {
            return state;
        }
    }

    /**
     * Moving to DELETING also raises the deleting flag, which stays set when the state later
     * changes, so isTerminated keeps returning true.
     */
    public void setState(TaskState state) {

        boolean isChanged;
        synchronized (this) {
            if (state == TaskState.DELETING)
                setDeleting(true);

            isChanged = this.state != state;
            this.state = state;
        }

        // setChanged must come before notifyObservers, because Observable sends nothing unless it
        // is marked changed; the call also stays outside the synchronized block here.
        if (countObservers() > 0 && isChanged) {
            setChanged();
            notifyObservers(state);
        }
    }

    public LogContext getLogContext() {
        return logContext;
    }

    public void setLogContext(LogContext logContext) {
        this.logContext = logContext;
    }

    public List<SubTaskInfo> getSubTaskInfoList() {
        return subTaskInfoList;
    }

    public void setSubTaskInfoList(List<SubTaskInfo> subTaskInfoList) {
        this.subTaskInfoList = subTaskInfoList;
        subTaskInfoList.forEach(s -> s.addObserver(this));
    }

    public AtomicBoolean getStopping() {
        return stopping;
    }

    public void setStopping(AtomicBoolean stopping) {
        this.stopping = stopping;
    }

    public void setStopping(boolean stopping) {
        this.stopping.set(stopping);
    }

    public AtomicBoolean getDeleting() {
        return deleting;
    }

    public void setDeleting(AtomicBoolean deleting) {
        this.deleting = deleting;
    }

    public void setDeleting(boolean deleting) {
        this.deleting.set(deleting);
    }

    public boolean isTerminated() {
        return deleting.get() || stopping.get();
    }

    /**
     * Returns true only when the first S3 target carries a snowball setting; an S3-typed target is
     * cast to S3Endpoint, and the task must be non-null.
     */
    public boolean isUsingSnowball() {

        Task task = this.getTask();
        List<Endpoint> targets = task.getEndpoints() != null ? task.getEndpoints().getTargets() : null;
        if (task.getEndpoints() == null || targets == null)
            return false;

        S3Endpoint s3 = (S3Endpoint) targets.stream().filter(t -> t.getType() == EndpointType.S3).findFirst().orElse(null);
        return s3 != null && s3.getSnowball() != null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof TaskInfo)) return false;

        TaskInfo taskInfo = (TaskInfo) object;

        // Equality compares task, state and sub-task list only, leaving out the stopping and
        // deleting flags and the log context.
        if (getTask() != null ? !getTask().equals(taskInfo.getTask()) : taskInfo.getTask() != null)
            return false;
        if (getState() != taskInfo.getState()) return false;

        return getSubTaskInfoList() != null ? getSubTaskInfoList().equals(taskInfo.getSubTaskInfoList()) : taskInfo.getSubTaskInfoList() == null;

    }

    @Override
    public int hashCode() {
        int result = getTask() != null ? getTask().hashCode() : 0;
        result = 31 * result + (getState() != null ? getState().hashCode() : 0);
        result = 31 * result + (getSubTaskInfoList() != null ? getSubTaskInfoList().hashCode() : 0);
        return result;
    }

    /**
     * A null argument forces a recompute that also re-notifies observers even without a state
     * change; otherwise the argument is the sub-task's new state.
     */
    @Override
    public void update(Observable observable, Object arg) {

        if (arg == null) {
            updateTaskState(true);
            return;
        }

        // No recompute happens while the task is DELETED or STARTING; a sub-task reaching STOPPED,
        // COMPLETED, FAILED or RUNNING forces a re-notification, e.g. a sub-task going RUNNING
        // under a RUNNING task still pushes RUNNING to observers.
        if (!EnumSet.of(DELETED, STARTING).contains(getState()))
            updateTaskState(EnumSet.of(SubTaskState.STOPPED, SubTaskState.COMPLETED, SubTaskState.FAILED, SubTaskState.RUNNING).contains(arg));

        // Logged on every non-null notification, including ones where the recompute was skipped;
        // the observable is cast to SubTaskInfo.
        Log.writeInfo("[%s]: Updating task state by subtask... (subtask = %s; new subtask state = %s)",
                this.task.getId(),
                ((SubTaskInfo) observable).getSubTask().getId(),
                arg.toString());
    }

    /**
     * Holds the instance lock while ranking sub-task states, so two concurrent notifications
     * cannot apply interleaved results.
     */
    public void updateTaskState(boolean force) {

        synchronized (this) {

            TaskState taskState = this.getState();
            TaskState newTaskState = null;

            List<SubTaskState> states = this.getSubTaskInfoList().stream().map(SubTaskInfo::getState).collect(Collectors.toList());

            // The first matching rule wins, e.g. [DELETED, RUNNING] gives RUNNING, [STOPPED,
            // COMPLETED] gives STOPPED, [COMPLETED, FAILED] gives COMPLETED, and an empty list
            // gives FAILED.
            if (states.isEmpty()) {
                newTaskState = FAILED;

            } else if (states.stream().allMatch(s -> s == SubTaskState.DELETED)) {
                newTaskState = DELETED;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.TRUNCATING)) {
                newTaskState = RESTARTING;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.RESTARTING)) {
                newTaskState = RESTARTING;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.RUNNING)) {
                newTaskState = RUNNING;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.DELETING)) {
                newTaskState = DELETING;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.STOPPING)) {
                newTaskState = STOPPING;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.STOPPED)) {
                newTaskState = STOPPED;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.COMPLETED)) {
                newTaskState = COMPLETED;

            } else if (states.stream().anyMatch(s -> s == SubTaskState.FAILED)) {
                newTaskState = FAILED;
            }

            // When no rule matched, newTaskState stays null and the current state is kept.
            if ((newTaskState != null) && (taskState != newTaskState)) {
                Log.writeInfo("[%s]: The task is changing state from %s to %s.", task.getId(), taskState, newTaskState);
                // setState notifies observers while this monitor is still held, because the outer
                // synchronized block is reentrant.
                this.setState(newTaskState);
            }
        }

        // With force set, observers hear the current state again, so a forced call that also
        // changed the state sends two notifications.
        if (force && countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }

    public void updateTaskState() {
        updateTaskState(false);
    }

    /**
     * Keeps sub-tasks whose agent name equals extractorName and formats each as description, state
     * and percentage, e.g. progress 0.256 becomes "(25.6%)".
     */
    public List<String> getSubTasksDescription(String extractorName) {

        return subTaskInfoList.stream()
                .filter(st -> st.getSubTask().getAgentName().equals(extractorName))
                .map(st -> st.getSubTaskDescription() + " " + st.getState().toString()+"("+String.format("%.1f%%", st.getProgress()*100.0) + ")")
                .collect(Collectors.toList());
    }

    /**
     * Prints only the task id, so task must be non-null here.
     */
    @Override
    public String toString() {
        return "TaskInfo{" +
                "task=" + task.getId() +
                ", state=" + state +
                ", subTaskInfoList=" + subTaskInfoList +
                '}';
    }
}
