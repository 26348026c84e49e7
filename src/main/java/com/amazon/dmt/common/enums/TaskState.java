/*
 * Enumerates the lifecycle states of a task; SKIPPED is marked deprecated.
 */
package com.amazon.dmt.common.enums;

public enum TaskState {
    CREATING,
    CREATED,
    @Deprecated
    SKIPPED,
    RESTARTING,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    DELETING,
    DELETED,
    COMPLETED,
    FAILED
}
