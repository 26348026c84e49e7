/*
 * A serializable snapshot of a store: task contexts as an array, an active-time total, a
 * last-active mark and an SSL context, all plain properties.
 */
package com.amazon.dmt;

import java.io.Serializable;

class StoreObjContext implements Serializable {

    private static final long serialVersionUID = 8081469065286365280L;

    private TaskContext[] taskContexts;
    private Long totalActiveTime;
    /**
     * Defaults to construction time in epoch milliseconds. The boxed Long fields may also hold
     * null.
     */
    private Long lastActiveTime = System.currentTimeMillis();

    private SslContext ssl;

    public TaskContext[] getTaskContexts() {
        return taskContexts;
    }

    public void setTaskContexts(TaskContext[] taskContexts) {
        this.taskContexts = taskContexts;
    }

    public Long getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(Long totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }

    public Long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(Long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public SslContext getSsl() {
        return ssl;
    }

    public void setSsl(SslContext ssl) {
        this.ssl = ssl;
    }
}
