/*
 * Serializable description of one extraction job, holding endpoints, an array of sub-tasks and
 * option flags. An agent picks its share with getAssignedSubTasks, which matches each sub-task's
 * agent name. The modes set is filled through a JSON setter that accepts either a list or a
 * comma-separated string. getModes falls back to Mode.getModes(null) whenever nothing is stored,
 * and equals, hashCode and toString all read modes through it. As a result, an unset set and an
 * empty set behave the same.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.Mode;
import com.amazon.dmt.extractor.enums.TaskSortingType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Extraction task: the endpoints, the sub-tasks (each assigned to one agent by name) and what to
 * do with them.
 */
public class Task implements Serializable {

    private static final long serialVersionUID = -4510243296632183377L;

    private String id;
    private Endpoints endpoints;
    private SubTask[] subTasks;
    /**
     * Null or empty means EXTRACT only, as Mode.getModes gives for no input.
     */
    private Set<Mode> modes;
    private boolean logMode;
    /**
     * Null (not given) runs unsorted first and sorted after a failure.
     */
    private TaskSortingType sortingStrategy = TaskSortingType.SORTING_AFTER_FAIL;
    private boolean extractLOBs;
    private boolean keepFilesOnLocal;
    private boolean keepFilesOnS3;

    public Task() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Endpoints getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Endpoints endpoints) {
        this.endpoints = endpoints;
    }

    public SubTask[] getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(SubTask[] subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * The sub-tasks whose agentName equals the given name; empty when there are none.
     */
    @JsonIgnore
    public List<SubTask> getAssignedSubTasks(String agentName) {
        // A null array gives a new empty list rather than null, so callers can iterate without a
        // check.
        if (subTasks == null) {
            return new ArrayList<>();
        }
        // Null entries are skipped. Objects.equals lets a null agentName match sub-tasks whose
        // agent name is also null. The result follows array order and keeps duplicates.
        return Arrays.stream(subTasks)
                .filter(subTask -> subTask != null && Objects.equals(subTask.getAgentName(), agentName))
                .collect(Collectors.toList());
    }

    public Set<Mode> getModes() {
        // The default is rebuilt on every call and never stored, so changing a returned default
        // set leaves the task untouched. A stored non-empty set is returned itself, so changes to
        // it do reach the task.
        if (modes == null || modes.isEmpty()) {
            return EnumSet.copyOf(Mode.getModes(null));
        }
        return modes;
    }

    /**
     * Reads "modes" either as a list of mode names or as one string such as "EXTRACT,UPLOAD";
     * both go through Mode.getModes.
     */
    @JsonSetter("modes")
    private void setModes(Object modes) {
        // A collection is joined element by element with String.valueOf, so ["EXTRACT", "UPLOAD"]
        // becomes "EXTRACT,UPLOAD". Any other value uses its toString, and a missing value stays
        // null.
        String text = modes instanceof Collection
                ? ((Collection<?>) modes).stream().map(String::valueOf).collect(Collectors.joining(","))
                : (modes == null ? null : modes.toString());
        this.modes = EnumSet.copyOf(Mode.getModes(text));
    }

    public boolean isLogMode() {
        return logMode;
    }

    public void setLogMode(boolean logMode) {
        this.logMode = logMode;
    }

    public TaskSortingType getSortingStrategy() {
        return sortingStrategy;
    }

    public void setSortingStrategy(TaskSortingType sortingStrategy) {
        // Mapping null back to the field default keeps an explicit null in the input from clearing
        // the strategy.
        this.sortingStrategy = sortingStrategy == null ? TaskSortingType.SORTING_AFTER_FAIL : sortingStrategy;
    }

    public boolean isExtractLOBs() {
        return extractLOBs;
    }

    public void setExtractLOBs(boolean extractLOBs) {
        this.extractLOBs = extractLOBs;
    }

    public boolean isKeepFilesOnLocal() {
        return keepFilesOnLocal;
    }

    public void setKeepFilesOnLocal(boolean keepFilesOnLocal) {
        this.keepFilesOnLocal = keepFilesOnLocal;
    }

    public boolean isKeepFilesOnS3() {
        return keepFilesOnS3;
    }

    public void setKeepFilesOnS3(boolean keepFilesOnS3) {
        this.keepFilesOnS3 = keepFilesOnS3;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Task)) return false;

        Task task = (Task) object;

        // Modes are compared through getModes, so a task with null modes equals one with an empty
        // set. Sub-tasks are compared element by element.
        return logMode == task.logMode &&
                extractLOBs == task.extractLOBs &&
                keepFilesOnLocal == task.keepFilesOnLocal &&
                keepFilesOnS3 == task.keepFilesOnS3 &&
                Objects.equals(id, task.id) &&
                Objects.equals(endpoints, task.endpoints) &&
                Arrays.equals(subTasks, task.subTasks) &&
                getModes().equals(task.getModes()) &&
                sortingStrategy == task.sortingStrategy;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(id, endpoints, getModes(), logMode, sortingStrategy, extractLOBs, keepFilesOnLocal,
                keepFilesOnS3);
        // The array is mixed in separately because passing it to Objects.hash would use its
        // identity hash. That would break agreement with the Arrays.equals check in equals.
        result = 31 * result + Arrays.hashCode(subTasks);
        return result;
    }

    @Override
    public String toString() {
        return "Task{" +
                "id='" + id + '\'' +
                ", endpoints=" + endpoints +
                ", subTasks=" + Arrays.toString(subTasks) +
                ", modes=" + getModes() +
                ", logMode=" + logMode +
                ", sortingStrategy=" + sortingStrategy +
                ", extractLOBs=" + extractLOBs +
                ", keepFilesOnLocal=" + keepFilesOnLocal +
                ", keepFilesOnS3=" + keepFilesOnS3 +
                '}';
    }
}
