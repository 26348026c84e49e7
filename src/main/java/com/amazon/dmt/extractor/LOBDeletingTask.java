/*
 * Runs as a Runnable that, for each SubTaskLob, deletes files beneath the root folder joined with
 * its folders and a final "h" directory. The task records its lifecycle in a ProcessingState that
 * other threads can read. run moves the state to RUNNING and then to COMPLETED or FAILED. An
 * IOException for one folder is logged, and the loop continues with the remaining folders.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.FileUtils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LOBDeletingTask implements Runnable {
    private final LogWrapper logWrapper;
    private final String taskId;
    private final String subTaskId;
    private final List<SubTaskLob> listSubTaskLob;
    private ProcessingState taskState = ProcessingState.UNKNOWN;
    private Throwable exception = null;

    public LOBDeletingTask(LogWrapper logWrapper, String taskId, String subTaskId, List<SubTaskLob> listSubTaskLob) {
        this.logWrapper = logWrapper;
        this.taskId = taskId;
        this.subTaskId = subTaskId;
        this.listSubTaskLob = listSubTaskLob;
    }

    /**
     * Joins the names without filtering or lower-casing them; for example rootFolder "/d" with
     * folders {"t1", "x"} becomes "/d/t1/x/h".
     */
    private static Path getRootPath(SubTaskLob subTaskLob) {
        String string = Stream.concat(
                        Stream.of(subTaskLob.getRootFolder()),
                        Stream.of(Stream.concat(Stream.of(subTaskLob.getFolders()), Stream.of("h"))
                                .toArray(String[]::new)))
                .collect(Collectors.joining(FileSystems.getDefault().getSeparator()));
        return Paths.get(string);
    }

    @Override
    public void run() {
        setState(ProcessingState.RUNNING);
        try {
            deleteHashData();
            setState(ProcessingState.COMPLETED);
        } catch (Throwable ex) {
            logWrapper.writeError(ex);
            exception = ex;
            setState(ProcessingState.FAILED);
        }
    }

    private void deleteHashData() {
        this.listSubTaskLob.stream().map(LOBDeletingTask::getRootPath).forEach(rootPath -> {
            try {
                String string = rootPath.toAbsolutePath().toString();
                logWrapper.writeDebug("[%s] Start 'DELETE' files from '%s'", subTaskId, string);
                // Passes null as the exclusion argument for each folder.
                FileUtils.deleteFilesFromFolders(rootPath, null);
                logWrapper.writeDebug("[%s] Successful 'DELETE' files from '%s'", subTaskId, string);
            } catch (IOException ex) {
                logWrapper.writeError(ex);
            }
        });
    }

    /**
     * Reads and writes share the monitor of this, so a state set by the running thread is visible
     * to callers that poll from other threads.
     */
    public ProcessingState getState() {
        synchronized (this) {
            return taskState;
        }
    }

    private void setState(ProcessingState taskState) {
        synchronized (this) {
            this.taskState = taskState;
        }
    }

}
