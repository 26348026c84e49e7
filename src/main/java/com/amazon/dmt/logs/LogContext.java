/*
 * Concrete log target for one task. The constructor fills every field from a task id and an
 * extractor name. The folder sits under the task log root, rotation settings come from
 * CommonConst's task count and limit, file names use the "task_" prefix and ".log" postfix, and
 * the type is TASK_LOGGING.
 */
package com.amazon.dmt.logs;

import com.amazon.dmt.enums.LogContextType;

import java.io.File;
import java.io.Serializable;

public final class LogContext implements ILogContext, Serializable {
    private LogContext() {}

    /**
     * Computed once when the class initializes, so CommonConst.setTaskLogPath must be called
     * before first use. A null path at that moment makes class initialization fail with a
     * NullPointerException. Joining a single element returns it unchanged, and a trailing
     * separator is then appended.
     */
    private static final String TASK_LOG_FOLDER =
            String.join(File.separator, CommonConst.getTaskLogPath().toString()) + File.separator;

    private LogContextType logContextType;

    private String rootFolderName;

    private int maxFileCount;

    private int maxFileSize;

    private String filePrefix;

    private String filePostfix;

    private String criterionId;

    public LogContext(final String id, final String extractorName) {
        // Example: task root /data/tasks and extractor ext1 give /data/tasks/ext1/logs on a system
        // using / as the separator.
        this.setRootFolderName(TASK_LOG_FOLDER + extractorName + File.separator
                + CommonConst.TASK_LOG_FOLDER_NAME);
        // The values are copied at construction, so later changes in CommonConst do not affect
        // contexts already built.
        this.setMaxFileCount(CommonConst.getTaskFileCount());
        this.setMaxFileSize(CommonConst.getTaskFileLimit());
        this.setCriterionId(id);
        this.setFilePostfix(".log");
        this.setFilePrefix("task_");
        this.setLogContextType(LogContextType.TASK_LOGGING);
    }

    public static LogContext getDefault(final String id, final String extractorName) {
        return new LogContext(id, extractorName);
    }

    @Override
    public String getCriterionId() {
        return criterionId;
    }

    @Override
    public void setCriterionId(String id) {
        this.criterionId = id;
    }

    @Override
    public LogContextType getLogContextType() {
        return logContextType;
    }

    @Override
    public void setLogContextType(LogContextType logContextType) {
        this.logContextType = logContextType;
    }

    @Override
    public String getRootFolderName() {
        return rootFolderName;
    }

    @Override
    public void setRootFolderName(String rootFolderName) {
        this.rootFolderName = rootFolderName;
    }

    @Override
    public int getMaxFileCount() {
        return maxFileCount;
    }

    @Override
    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    @Override
    public int getMaxFileSize() {
        return maxFileSize;
    }

    @Override
    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    @Override
    public String getFilePrefix() {
        return filePrefix;
    }

    @Override
    public void setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    @Override
    public String getFilePostfix() {
        return filePostfix;
    }

    @Override
    public void setFilePostfix(String filePostfix) {
        this.filePostfix = filePostfix;
    }
}
