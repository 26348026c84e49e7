package com.amazon.dmt.extractor.enums;

/**
 * States for S3 file upload
 */
public enum State {
    /**
     * File created, queued for upload
     */
    CREATED,
    /**
     * File being uploaded
     */
    UPLOADING,
    /**
     * File uploaded
     */
    UPLOADED,
    /**
     * File being deleted
     */
    DELETING,
    /**
     * File deleted.
     */
    DELETED,
    /**
     * File for copy
     */
    COPYING,
    /**
     * File copied to endpoint
     */
    COPIED;

}
