/*
 * Schedules S3 uploading tasks on a named executor pool that can only be created through
 * createInstance, with a pool size chosen by the caller.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.BaseDmtExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class S3Uploader extends BaseDmtExecutor {
    private static final int S3_UPLOADER_THREAD_POOL_SIZE = 10;

    public static S3Uploader createInstance(final int threadPoolSize) {
        S3Uploader s3Uploader = new S3Uploader(threadPoolSize);
        return s3Uploader;
    }

    public void addS3UploadingTask(final S3UploadingTaskV2 task, long timeout) {
        // The future is stored back on the task so that ScheduledTask.stopTask can cancel it while
        // the task is still waiting to run.
        ScheduledFuture<?> future = schedule(task, timeout, TimeUnit.MILLISECONDS);
        task.setSelfFuture(future);
    }

    public void addS3UploadingTask(final S3UploadingTaskV2 task) {
        this.addS3UploadingTask(task, 0);
    }

    private S3Uploader(final int threadPoolSize) {
        super("S3 Uploader", threadPoolSize);
    }
}
