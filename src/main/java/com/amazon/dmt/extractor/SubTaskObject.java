/*
 * Serializable holder that adds an array of file names to the root folder and folder path it
 * passes up to SubTaskFolders. The array is kept as given and returned as the same reference.
 */
package com.amazon.dmt.extractor;

import java.io.Serializable;

/**
 * Files of a subtask folder to upload as they are, e.g. the subtask description.
 */
public class SubTaskObject extends SubTaskFolders implements Serializable {

    private static final long serialVersionUID = -1851317480411566027L;

    private String[] files;

    public SubTaskObject() {
    }

    public SubTaskObject(String rootFolder, String[] folders, String[] files) {
        super(rootFolder, folders);
        this.files = files;
    }

    public String[] getFiles() {
        return files;
    }

    public void setFiles(String[] files) {
        this.files = files;
    }
}
