/*
 * Describes a LOB upload sub-task by adding two things to the folder-based sub-task: the last
 * folder of its path and a running counter. The counter is an AtomicLong, so addAndGet can be
 * called from several threads without lost updates, while setCount overwrites it. Equality and
 * hashing add the folder to the parent's rules but leave the counter out, so counting never
 * changes a task's identity.
 */
package com.amazon.dmt.extractor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Description task for uploading LOB data to Amazon S3 Service.
 */
public class SubTaskLob extends SubTaskFolders implements Serializable {

    private final AtomicLong counter = new AtomicLong(0);
    private String folder;

    public SubTaskLob() {
    }

    public SubTaskLob(String rootFolder, String[] folders) {
        super(rootFolder, folders);
        // Takes the last entry, so {"a","b","c"} gives "c"; an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.folder = folders[folders.length - 1];
    }

    @Override
    @JsonIgnore
    public String getSubTaskId() {
        String subTaskId = super.getSubTaskId();
        // Removes every "_lobs" occurrence, so an id of "orders_lobs" becomes "orders".
        return subTaskId.replace("_lobs", "");
    }

    public String getFolder() {
        return folder;
    }

    /**
     * @return last result of counter
     */
    public long getCount() {
        return counter.get();
    }

    /**
     * Sets result of counter
     *
     * @param value counter
     */
    public void setCount(long value) {
        counter.set(value);
    }

    /**
     * Adds to counter and returns result.
     *
     * @param delta the value to add.
     * @return result of counter
     */
    public long addAndGet(long delta) {
        return counter.addAndGet(delta);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 67 * hash + Objects.hashCode(this.folder);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof, so an instance of a subclass is
        // never equal to a plain SubTaskLob.
        if (getClass() != object.getClass()) {
            return false;
        }
        final SubTaskLob other = (SubTaskLob) object;
        if (!Objects.equals(this.folder, other.folder)) {
            return false;
        }
        return super.equals(object);
    }

    @Override
    public String toString() {
        return "SubTaskLob{" + "folder='" + folder + '\'' + ", counter=" + counter + '}';
    }
}
