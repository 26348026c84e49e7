/*
 * Serializable pair of a sub-task id and an array of Action entries, with value equality. Two
 * states are equal when their ids match and their arrays hold equal actions in the same order.
 */
package com.amazon.dmt.json.subtask;

import com.amazon.dmt.json.extractor.Action;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Progress of one sub-task: its id and one action per mode the task runs.
 */
public class SubTaskProgressState implements Serializable {

    private static final long serialVersionUID = 3460829347163270814L;

    private String id;
    private Action[] actions;

    public SubTaskProgressState() {
    }

    /**
     * The parameter subTaskId is stored as id, the name the getter and setter expose.
     */
    public SubTaskProgressState(String subTaskId, Action[] actions) {
        this.id = subTaskId;
        this.actions = actions;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Action[] getActions() {
        return actions;
    }

    public void setActions(Action[] actions) {
        this.actions = actions;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SubTaskProgressState)) return false;

        SubTaskProgressState that = (SubTaskProgressState) object;

        // Null-safe id comparison: two null ids count as equal, but a null id and a non-null id do
        // not.
        if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) return false;
        return Arrays.equals(getActions(), that.getActions());
    }

    @Override
    public int hashCode() {
        // Built from the same id and array contents as equals, so equal states hash alike; a null
        // id contributes 0.
        int result = getId() != null ? getId().hashCode() : 0;
        result = 31 * result + Arrays.hashCode(getActions());
        return result;
    }

    @Override
    public String toString() {
        return "SubTaskProgressState{" +
                "id='" + id + '\'' +
                ", actions=" + Arrays.toString(actions) +
                '}';
    }
}
