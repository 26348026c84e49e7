/*
 * Deletes a task's extracted files as a Runnable whose progress observers can follow. run moves
 * the state from UNKNOWN to RUNNING, then to COMPLETED or FAILED, and notifies observers of each
 * new state. deleteData logs what is being removed and asks FilesTools to clear the data folders,
 * plus a separate lob folder set when no unit folder is given. Any Throwable is logged and stored
 * rather than rethrown.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

import java.io.IOException;
import java.util.Observable;

public class DeletingTask extends Observable implements Runnable {

    private final LogWrapper logWrapper;
    private final String taskId;
    private final String subTaskId;
    private final String unitFolder;
    private final FilesTools filesTools;
    private final FilesTools lobFilesTools;
    private ProcessingState taskState = ProcessingState.UNKNOWN;
    private Throwable exception = null;


    public DeletingTask(LogWrapper logWrapper, String location, String agentName,
                          String taskId, String subTaskId, String unitFolder) {
        this.logWrapper = logWrapper;
        this.taskId = taskId;
        this.subTaskId = subTaskId;
        this.unitFolder = unitFolder;
        filesTools = new FilesTools(this.logWrapper, location, agentName, taskId, subTaskId, unitFolder);
        // The lob folders, named with the subtask id plus a _lobs suffix, are cleared only when
        // unitFolder is null.
        lobFilesTools = (unitFolder == null)
                ? new FilesTools(this.logWrapper, location, agentName, taskId, subTaskId + "_lobs")
                : null;
    }

    @Override
    public void run() {
        setState(ProcessingState.RUNNING);
        try {
            deleteData();
            setState(ProcessingState.COMPLETED);
        } catch (Throwable ex) {
            logWrapper.writeError(ex);
            exception = ex;
            setState(ProcessingState.FAILED);
        }
    }

    private void deleteData() throws IOException {
        StringBuilder stringBuilder = new StringBuilder("[%s]: Deleting files");
        // Placeholders are appended only for the values that are present, building the format
        // string passed to writeInfo.
        if (subTaskId != null) {
            stringBuilder.append(" subTask '%s'");
        }
        if (unitFolder != null) {
            stringBuilder.append(", unit '%s'");
        }
        stringBuilder.append(" ...");
        logWrapper.writeInfo(
                stringBuilder.toString(),
                taskId,
                subTaskId,
                unitFolder
        );
        filesTools.deleteDataFromFolders(null);
        if (lobFilesTools != null) {
            lobFilesTools.deleteDataFromFolders(null);
        }
    }

    public ProcessingState getState() {
        synchronized (this) {
            return taskState;
        }
    }

    /**
     * The write is synchronized to pair with getState, while observers are notified outside the
     * lock. setChanged and notification are skipped when no observer is registered.
     */
    private void setState(ProcessingState taskState) {
        synchronized (this) {
            this.taskState = taskState;
        }
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(taskState);
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public String getSubTaskId() {
        return subTaskId;
    }

}
