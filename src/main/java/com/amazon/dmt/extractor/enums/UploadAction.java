package com.amazon.dmt.extractor.enums;

/**
 * Tells the upload queue what to do with a local file.
 */
public enum UploadAction {
    /**
     * delete local file because it's uploaded
     */
    DELETE,
    /**
     * keep local file in upload queue, because it's not uploaded
     */
    UPLOAD,
    /**
     * remove from queue, no longer needed
     */
    FINALIZE
}
