/*
 * Holds a subtask's location, a root folder plus a folder chain whose items 1 and 2 are the task
 * and subtask ids, and compares by content.
 */
package com.amazon.dmt.extractor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Where a subtask's result lies: a root folder and the folders under it, {agent, task, subtask,
 * ...}. The same folders, after the bucket folder, make the S3 key.
 */
public abstract class SubTaskFolders implements Serializable {

    private static final long serialVersionUID = 3405385613394409427L;

    private String rootFolder;
    /**
     * Stored as passed, not copied, so a caller changing the array changes this object and its
     * hash.
     */
    private String[] folders;

    public SubTaskFolders() {
    }

    public SubTaskFolders(String rootFolder, String[] folders) {
        this.rootFolder = rootFolder;
        this.folders = folders;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    public String[] getFolders() {
        return folders;
    }

    public void setFolders(String[] folders) {
        this.folders = folders;
    }

    /**
     * JsonIgnore keeps these derived values out of the serialized form; folders needs at least two
     * items here and three for getSubTaskId, or the array access throws.
     */
    @JsonIgnore
    public String getTaskId() {
        return folders[1];
    }

    @JsonIgnore
    public String getSubTaskId() {
        return folders[2];
    }

    /**
     * A label for the log, e.g. "task t1, subtask st1".
     */
    @JsonIgnore
    public String getSubTaskName() {
        return String.format("task %s, subtask %s", getTaskId(), getSubTaskId());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // getClass keeps objects of different subclasses unequal even when their folders match.
        if (object == null || getClass() != object.getClass()) return false;
        SubTaskFolders that = (SubTaskFolders) object;
        return Objects.equals(rootFolder, that.rootFolder) && Arrays.equals(folders, that.folders);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the array hashed by content, so equal objects hash
        // alike.
        return 31 * Objects.hashCode(rootFolder) + Arrays.hashCode(folders);
    }
}
