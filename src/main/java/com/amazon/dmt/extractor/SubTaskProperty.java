/*
 * Serializable holder of one key and its value, plus the root folder and folder path it passes up
 * to SubTaskFolders. Both strings are stored as given, with no check for null or empty.
 */
package com.amazon.dmt.extractor;

import java.io.Serializable;

/**
 * A value stored as the object named key in a subtask folder, e.g. the statistic marker.
 */
public class SubTaskProperty extends SubTaskFolders implements Serializable {

    private static final long serialVersionUID = 5187442216170301552L;

    private String key;
    private String value;

    /**
     * Leaves key and value null until the setters run.
     */
    public SubTaskProperty() {
    }

    public SubTaskProperty(String rootFolder, String[] folders, String key, String value) {
        super(rootFolder, folders);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
