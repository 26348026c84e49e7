/*
 * Serializable holder for a list of subtask progress states. Equality and hashing delegate
 * entirely to the list, so two statuses are equal when their lists hold equal states in the same
 * order, or when both lists are null.
 */
package com.amazon.dmt.json.task;

import com.amazon.dmt.json.subtask.SubTaskProgressState;

import java.io.Serializable;
import java.util.List;

public class TaskStatus implements Serializable {

    private static final long serialVersionUID = -2959284424422471659L;

    private List<SubTaskProgressState> subTasks;

    /**
     * Leaves the list null, so getSubTasks returns null until a list is set.
     */
    public TaskStatus() { }

    public TaskStatus(List<SubTaskProgressState> subTasks) {
        // Keeps the caller's list reference, so later changes to that list show through this
        // status.
        this.subTasks = subTasks;
    }

    public List<SubTaskProgressState> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(List<SubTaskProgressState> subTasks) {
        this.subTasks = subTasks;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof TaskStatus)) return false;

        TaskStatus that = (TaskStatus) object;

        return getSubTasks() != null ? getSubTasks().equals(that.getSubTasks()) : that.getSubTasks() == null;
    }

    @Override
    public int hashCode() {
        return getSubTasks() != null ? getSubTasks().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TaskStatus{" +
                "subTasks=" + subTasks +
                '}';
    }
}
