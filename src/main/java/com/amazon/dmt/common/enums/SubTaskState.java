/*
 * Enumerates the lifecycle states of a subtask, including truncating and restarting.
 */
package com.amazon.dmt.common.enums;

public enum SubTaskState {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    DELETING,
    DELETED,
    COMPLETED,
    FAILED,
    PENDING,
    CREATED,

    TRUNCATING,

    RESTARTING
}
