/*
 * Holds the planned byte total and an atomic count of bytes sent; their ratio is the upload
 * progress.
 */
package com.amazon.dmt.extractor;

import java.util.concurrent.atomic.AtomicLong;

class S3Progress {


    private final AtomicLong totalBytesTransferred = new AtomicLong(0L);

    private long totalBytesToTransfer;

    long getTotalBytesToTransfer() {
        return totalBytesToTransfer;
    }

    void setTotalBytesToTransfer(long totalBytesToTransfer) {
        this.totalBytesToTransfer = totalBytesToTransfer;
    }

    double getUploadingProgress() {
        // A zero total gives 0 instead of dividing by zero; 4 of 16 bytes gives 0.25.
        return totalBytesToTransfer == 0 ? 0 : ((double) totalBytesTransferred.get() / totalBytesToTransfer);
    }

    void addBytesTransferred(long bytesTransferred) {
        totalBytesTransferred.addAndGet(bytesTransferred);
    }

}
