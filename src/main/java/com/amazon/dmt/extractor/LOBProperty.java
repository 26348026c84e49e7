/*
 * Immutable result describing a written or referenced LOB: the folders it belongs to, its file
 * name, and its size in bytes, which is 0 when no data was copied.
 */
package com.amazon.dmt.extractor;

class LOBProperty {
    private final String[] folders;
    private final String fileName;
    private final long size;


    LOBProperty(String[] folders, String fileName, long size) {
        this.folders = folders;
        this.fileName = fileName;
        this.size = size;
    }

    String[] getFolders() {
        return folders;
    }

    String getFileName() {
        return fileName;
    }

    long getSize() {
        return size;
    }
}
