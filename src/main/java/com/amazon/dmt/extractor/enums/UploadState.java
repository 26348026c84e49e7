package com.amazon.dmt.extractor.enums;

/**
 * State of file in upload queue
 */
public enum UploadState {

    /**
     * File not found in local database
     */
    UNKNOWN,
    /**
     * File queued for upload but was not yet picked up by upload async task
     */
    ENQUEUED,
    /**
     * Upload async task started uploading file to endpoint
     */
    RUNNING,
    /**
     * Upload to endpoint succeeded file can be removed from local filesystem
     */
    COMPLETED,

    /**
     * File is deleted from filesystem
     */
    DELETED,
    /**
     * Upload async task failed to upload file to endpoint meaning that it most likely had errors during existence check
     * or actual upload.
     */
    FAILED
}
