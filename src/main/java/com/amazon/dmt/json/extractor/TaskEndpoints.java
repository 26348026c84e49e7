/*
 * Groups TaskEndpoint entries under one id. The agentId field is read and written as the JSON
 * property "id".
 */
package com.amazon.dmt.json.extractor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class TaskEndpoints {
    @JsonProperty("id")
    private String agentId;
    private TaskEndpoint[] taskEndpoints;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public TaskEndpoint[] getTaskEndpoints() {
        return taskEndpoints;
    }

    public void setTaskEndpoints(TaskEndpoint[] taskEndpoints) {
        this.taskEndpoints = taskEndpoints;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each entry through TaskEndpoint.toString, and prints "null" when
        // the array is null.
        return "TaskEndpoints{" +
                "agentId='" + agentId + '\'' +
                ", taskEndpoints=" + Arrays.toString(taskEndpoints) +
                '}';
    }
}
