/*
 * Keeps the run-time bookkeeping for one subtask of a data move: extraction, LOB extraction,
 * per-unit uploading and copying, LOB folder uploads, finalizing, clean-up flags and accumulated
 * wall-clock times. Worker code reports progress through the update* methods. Those methods change
 * fields under the object's own monitor and then call Observable.setChanged and notifyObservers
 * outside the lock, so observers run without holding it. getUploadingState and getCopyingState
 * build per-phase subtask states from the unit states, the overall state and the stopping flag.
 * reinit clears the transient control flags and timers before a rerun, and reset also wipes all
 * progress.
 */
package com.amazon.dmt.common;

import com.amazon.dmt.common.enums.SubTaskState;
import com.amazon.dmt.extractor.ExtractingProgress;
import com.amazon.dmt.extractor.ProcessingState;
import com.amazon.dmt.extractor.ScheduledTask;
import com.amazon.dmt.extractor.SubTask;
import com.amazon.dmt.extractor.SubTaskLob;
import com.amazon.dmt.extractor.SubTaskObject;
import com.amazon.dmt.extractor.SubTaskUnit;
import com.amazon.dmt.extractor.UploadParameters;
import com.amazon.dmt.logs.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Observable is not Serializable, so after deserialization the observer list is the empty one
 * built by Observable's no-arg constructor, and observers must be registered again.
 */
public class SubTaskInfo extends Observable implements Serializable {

    private static final long serialVersionUID = -4349040623894026890L;

    /**
     * A zero timestamp means the clock is not armed: the next updateAndGet call only records the
     * current time and adds nothing to the accumulated run time.
     */
    private final AtomicLong extractingProcessingTimeStamp = new AtomicLong(0);
    private final AtomicLong lobExtractingProcessingTimeStamp = new AtomicLong(0);

    private SubTaskState  infoState;
    private SubTask subTask;
    
    /**
     * Transient, so it is null after deserialization until addS3UploaderParams is called again.
     */
    private transient UploadParameters uploadParameters = null;
    
    /**
     * These control flags are read and written without the monitor. reinit clears terminating,
     * stopping and deleting, but only reset clears truncating.
     */
    private boolean isTerminating = false; // whether subtask is being terminated
    private boolean isStopping = false; // whether subtask is being stopped
    private boolean isDeleting = false; // whether subtask is being deleted
    private boolean isTruncating = false; // whether subtask is being truncated

    /**
     * extractingInfo, lobExtractingInfo and finalizingInfo are replaced with fresh instances by
     * reset, so callers should not keep references across a reset.
     */
    private ProcessingInfo extractingInfo = new ProcessingInfo();
    private ExtractingProgress extractingProgress;
    private long extractingPreviousRunTime;
    private long extractingStartTime;
    private long extractingFinishTime;
    // LOB helper fields
    private boolean extractingLOBs = false;
    /**
     * -1 is the initial value, both here and after reset. updateExtractingInfo overwrites it with
     * whatever count the extractor reports.
     */
    private long lobCount = -1;
    private ProcessingInfo lobExtractingInfo = new ProcessingInfo();
    private ExtractingProgress lobExtractingProgress;
    private long lobExtractingPreviousRunTime;
    private boolean lobExtractingAsynchronously;
    private boolean useSorting;

    /**
     * Despite the annotation, this field is the live overall status used by getState, setState,
     * equals, hashCode and every observer notification.
     */
    @Deprecated
    private SubTaskState state;
    @Deprecated
    private String errorMessage;
    @Deprecated
    private int extractAttemptCount = 0;

    private SubTaskObject subTaskObject;
    /**
     * Slot i holds the unit whose id is i + 1. Unregistered or deleted ids leave null slots, so
     * most readers filter out nulls first.
     */
    private List<SubTaskUnitInfo> unitsInfo = new ArrayList<>();

    private AtomicLong uploadingProcessingTimeStamp = new AtomicLong(0);
    private long uploadingPreviousRunTime;
    private long uploadingStartTime;
    private long uploadingFinishTime;
    private AtomicLong lobUploadingProcessingTimeStamp = new AtomicLong(0);
    /**
     * Keyed by folder name, so registering a second LOB with the same folder replaces the earlier
     * entry.
     */
    private Map<String, SubTaskLobInfo> lobUploadingInfo = new HashMap<>(); // folder => SubTaskLobInfo
    private long lobUploadingPreviousRunTime;

    /**
     * Set to true either through setCopyingFinalized or by a COMPLETED finalizing update. While
     * true, getCopyingState reports COMPLETED whatever the unit states are.
     */
    private boolean copyingFinalized = false;
    private AtomicLong copyingProcessingTimeStamp = new AtomicLong(0);
    private long copyingPreviousRunTime;
    private long copyingStartTime;
    private long copyingFinishTime;

    private ProcessingInfo finalizingInfo = new ProcessingInfo();

    private boolean s3BucketCleaned = false;
    private boolean localFolderCleaned = false;

    private boolean stageTableDeleted = false;
    private boolean testTableDeleted = false;

    /**
     * Leaves extractingProgress null, so getProgress, getProcessedRowNum, equals and hashCode need
     * it set (by reset or setProgress) before they are used.
     */
    public SubTaskInfo() {
    }

    /**
     * Starts with an empty progress object and no units. The given state is stored without
     * notifying observers.
     */
    public SubTaskInfo(SubTask subTask, SubTaskState state) {
        this.state = state;
        this.subTask = subTask;
        extractingProgress = new ExtractingProgress();
    }

    /**
     * A null unitsInfo keeps the empty list from the field initializer, so getUnitsInfo never
     * returns null from this path.
     */
    public SubTaskInfo(SubTask subTask, SubTaskState state, String errorMessage, ExtractingProgress extractingProgress, List<SubTaskUnitInfo> unitsInfo) {
        this.subTask = subTask;
        this.state = state;
        this.errorMessage = errorMessage;
        this.extractingProgress = extractingProgress;
        if (unitsInfo != null) {
            this.unitsInfo = unitsInfo;
        }
    }
    
    /**
     * Clears the stop, terminate and delete flags and disarms all five timers, so the time between
     * the previous run and the next one is not counted. Accumulated times and states are kept.
     */
    public void reinit() {
    	setStopping(false);
    	setTerminating(false);
    	setDeleting(false);
        extractingProcessingTimeStamp.set(0);
        lobExtractingProcessingTimeStamp.set(0);
        uploadingProcessingTimeStamp.set(0);
        lobUploadingProcessingTimeStamp.set(0);
        copyingProcessingTimeStamp.set(0);
    }
    
    /**
     * Returns the bookkeeping to a first-run state. subTask, subTaskObject, uploadParameters and
     * infoState are left as they are. The state is assigned directly, so observers are not told
     * about the move to CREATED.
     */
    public void reset() {
    	reinit();
    	
    	isTruncating = false;
    	extractingInfo = new ProcessingInfo();
        extractingProgress = new ExtractingProgress();
        extractingPreviousRunTime = 0;
        extractingStartTime = 0;
        extractingFinishTime = 0;
        extractingLOBs = false;
        lobCount = -1;
        lobExtractingInfo = new ProcessingInfo();
        lobExtractingProgress = null;
        lobExtractingPreviousRunTime = 0;
        lobExtractingAsynchronously = false;
        errorMessage = null;
        extractAttemptCount = 0;
        unitsInfo = new ArrayList<>();
        uploadingPreviousRunTime = 0;
        uploadingStartTime = 0;
        uploadingFinishTime = 0;
        lobUploadingInfo = new HashMap<>(); // folder => SubTaskLobInfo
        lobUploadingPreviousRunTime = 0;
        copyingFinalized = false;
        copyingPreviousRunTime = 0;
        copyingStartTime = 0;
        copyingFinishTime = 0;
        finalizingInfo = new ProcessingInfo();
        s3BucketCleaned = false;
        localFolderCleaned = false;
        stageTableDeleted = false;
        testTableDeleted = false;
        useSorting = false;
    	state = SubTaskState.CREATED;
    }
    

    /**
     * infoState is independent of state: none of the state-deriving methods here read it.
     */
    public SubTaskState getInfoState() {
		return infoState;
	}

	public void setInfoState(SubTaskState infoState) {
		this.infoState = infoState;
	}

	/**
	 * Reads under the monitor so a value written by setState or the update methods on another
	 * thread is seen.
	 */
	public SubTaskState getState() {
		synchronized (this) {
			return state;
		}
    }

	/**
	 * Notifies observers only when the state really changes.
	 */
	public void setState(SubTaskState state) {
		setState(state, false);
	}

    /**
     * The comparison and assignment happen under the lock. The notification happens after it is
     * released, so an observer that calls back into this object cannot block on it.
     * forceUpdateObservers lets repeated RUNNING reports still reach observers.
     */
    private void setState(SubTaskState state, boolean forceUpdateObservers) {
        boolean isChanged;
    	synchronized (this) {
    		isChanged = this.state != state;
    		this.state = state;
		}
        // setChanged is required before notifyObservers, otherwise Observable skips the
        // notification.
        if (countObservers() > 0 && (forceUpdateObservers || isChanged)) {
            setChanged();
            notifyObservers(state);
        }
    }
    
    public SubTask getSubTask() {
        return subTask;
    }

    public void setSubTask(SubTask subTask) {
        this.subTask = subTask;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ProcessingInfo getExtractingInfo() {
        return extractingInfo;
    }

    public ExtractingProgress getExtractingProgress() {
        return extractingProgress;
    }

    public ExtractingProgress getLobExtractingProgress() {
        return lobExtractingProgress;
    }

    public void setLobExtractingProgress(ExtractingProgress lobExtractingProgress) {
        this.lobExtractingProgress = lobExtractingProgress;
    }

    public ProcessingInfo getFinalizingInfo() {
        return finalizingInfo;
    }

    public void setFinalizingInfo(ProcessingInfo finalizingInfo) {
        this.finalizingInfo = finalizingInfo;
    }

    public ProcessingInfo getLOBExtractingInfo() {
        return lobExtractingInfo;
    }

    public void setLobExtractingInfo(ProcessingInfo lobExtractingInfo) {
        this.lobExtractingInfo = lobExtractingInfo;
    }

    public boolean isLOBExtractingAsynchronously() {
        return lobExtractingAsynchronously;
    }

    public void setLOBExtractingAsynchronously(boolean lobExtractingAsynchronously) {
        this.lobExtractingAsynchronously = lobExtractingAsynchronously;
    }

    public boolean isUseSorting() {
        return useSorting;
    }

    public void setUseSorting(boolean useSorting) {
        this.useSorting = useSorting;
    }
	public SubTaskObject getSubTaskObject() {
		return subTaskObject;
	}
	public void setSubTaskObject(SubTaskObject subTaskObject) {
		this.subTaskObject = subTaskObject;
	}
    /**
     * Returns the live list, including null slots, so callers that change it change this object's
     * state.
     */
    public List<SubTaskUnitInfo> getUnitsInfo() {
        return unitsInfo;
    }
    /**
     * A null argument is ignored and keeps the current list.
     */
    public void setUnitsInfo(List<SubTaskUnitInfo> unitsInfo) {
        if (unitsInfo != null) {
            this.unitsInfo = unitsInfo;
        }
    }

    /**
     * Builds a new list without the null slots, so changing it does not affect unitsInfo.
     */
    public List<SubTaskUnitInfo> getFilledUnitsInfo() {
        return unitsInfo.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Stream<SubTaskUnitInfo> getUnitsInfoStream() {
        return unitsInfo.stream().filter(Objects::nonNull);
    }

    /**
     * Unit ids are 1-based. Id 3 reads slot 2, and an id past the list size makes List.get throw
     * IndexOutOfBoundsException. A deleted unit returns null.
     */
    public SubTaskUnitInfo getUnitInfo(SubTaskUnit unit) {
        return unitsInfo.get(unit.getUnitId() - 1);
    }
    
	public ProcessingInfo getUnitUploadingInfo(SubTaskUnit unit) {
		return getUnitInfo(unit).getUploadingInfo();
	}

	public ProcessingInfo getUnitCopyingInfo(SubTaskUnit unit) {
		return getUnitInfo(unit).getCopyingInfo();
	}
    
    public Map<String, SubTaskLobInfo> getLOBUploadingInfo() {
        return lobUploadingInfo;
    }

    public void setLOBUploadingInfo(Map<String, SubTaskLobInfo> lobUploadingInfo) {
        this.lobUploadingInfo = lobUploadingInfo;
    }
    
	/**
	 * Only stores the parameters. Nothing else here reads them, and they are not serialized.
	 */
	public void addS3UploaderParams(UploadParameters uploadParameters) {
		this.uploadParameters = uploadParameters;
	}
    
	/**
	 * Stops a task only while it may still be running or waiting (UNKNOWN, ENQUEUED, RUNNING).
	 * Finished, failed, stopped or null tasks are left alone.
	 */
	private void stopObsoleteTask(ScheduledTask task) {
		if (task != null && EnumSet.of(ProcessingState.UNKNOWN, ProcessingState.ENQUEUED, ProcessingState.RUNNING)
				.contains(task.getState())) {
			task.stopTask();
		}
	}
    
    /**
     * Places the unit info at index unitId - 1, growing the list with null slots as needed. If a
     * unit already sits in that slot, its still-active upload and copy tasks are stopped before it
     * is replaced. Observers are then notified with the current state.
     */
    public void addUnit(SubTaskUnit unit) {
    	// Id 0 has no slot, because the index would be -1, so such units are ignored without a
    	// notification.
    	if (unit.getUnitId() == 0) {
    		return;
    	}
        int ind = unit.getUnitId() - 1;
        int uiSize = unitsInfo.size();
        if (ind >= uiSize) {
            // Example: with two slots and unit id 5 (index 4), slots 2, 3 and 4 are added as null,
            // so the size becomes 5 and set(4, ...) below is in range.
            for (int j=uiSize; j<=ind; j++) {
                unitsInfo.add(j, null);
            }
        }
        // After the padding the size is always greater than ind, so the registered branch is taken
        // exactly when the slot is empty.
        if (ind == unitsInfo.size() || unitsInfo.get(ind) == null) {
            Log.writeInfo("SubTask %s registered unit %s.", subTask.getId(), unit);
        }
        else {
            Log.writeInfo("SubTask %s replaced unit %s.", subTask.getId(), unit);
            // Stops the old unit's tasks so they no longer report into a slot that now belongs to
            // the new SubTaskUnitInfo.
            SubTaskUnitInfo unitInfo = unitsInfo.get(ind);
            stopObsoleteTask(unitInfo.getUploadingInfo().getProcessingTask());
            stopObsoleteTask(unitInfo.getCopyingInfo().getProcessingTask());
        }
        unitsInfo.set(ind, new SubTaskUnitInfo(unit));
        // Passes the overall state as the argument, as the state-level setters do.
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }

    /**
     * Stops the unit's active upload and copy tasks and empties its slot. An unknown id or an
     * already empty slot changes nothing.
     */
    public void deleteUnit(SubTaskUnit unit) {
    	if (unit.getUnitId() == 0) {
    		return;
    	}
        int ind = unit.getUnitId() - 1;
        int uiSize = unitsInfo.size();
        if (ind < uiSize && unitsInfo.get(ind) != null) {
            SubTaskUnitInfo unitInfo = unitsInfo.get(ind);
            stopObsoleteTask(unitInfo.getUploadingInfo().getProcessingTask());
            stopObsoleteTask(unitInfo.getCopyingInfo().getProcessingTask());
            // The slot is set to null rather than removed, so the indices of later unit ids stay
            // valid.
            unitsInfo.set(ind, null);
            Log.writeInfo("SubTask %s unregistered unit %s.", subTask.getId(), unit);
        }
        // Observers are notified even when no unit was removed.
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }
    
    /**
     * A folder already present is overwritten without stopping the task of the replaced entry.
     */
    public void addSubTaskLob(SubTaskLob subTaskLob) {
    	lobUploadingInfo.put(subTaskLob.getFolder(), new SubTaskLobInfo(subTaskLob));
    	Log.writeInfo("SubTask %s registered upload LOB folder '%s'.", subTask.getId(), subTaskLob.getFolder());
    }

    /**
     * The folder must have been registered through addSubTaskLob. Otherwise the map lookup yields
     * null and the following call throws NullPointerException.
     */
    public ProcessingInfo getLobUploadingProcessingInfo(SubTaskLob subTaskLob) {
    	SubTaskLobInfo subTaskLobInfo = lobUploadingInfo.get(subTaskLob.getFolder());
    	return subTaskLobInfo.getProcessingInfo();
    }
    
    /**
     * Returns a new list of the map's values, in HashMap iteration order, so no order should be
     * relied on.
     */
    public List<SubTaskLobInfo> getListSubTaskLobInfo() {
    	List<SubTaskLobInfo> result =
    			lobUploadingInfo.entrySet().stream().map(mapEntry -> mapEntry.getValue()).collect(Collectors.toList());
    	return result;
    }

    /**
     * Reports only the main extraction's progress. LOB extraction progress is kept separately in
     * lobExtractingProgress.
     */
    public double getProgress() {
    	return extractingProgress.getProgress();
    }

    /**
     * Stops a fresh report with no real data from hiding an existing one. Progress 1.0 or more is
     * always taken. Below 1 it is taken only when it is above 0 and the row count is at least 0.
     * Example: 0.0 is ignored, 0.4 with -1 rows is ignored, 0.4 with 10 rows is stored.
     */
    public void setProgress(ExtractingProgress progress) {
    	if (progress.getProgress() < 1 && (progress.getProgress() <= 0 || progress.getProcessedRowNum() <= -1)) {
    		// have no enough data to update (hide) existed progress
    		return;
    	}
    	extractingProgress = progress;
    }

	public boolean isCopyingFinalized() {
        return copyingFinalized;
    }

    /**
     * Notifies only on a real change, and like setState it notifies outside the lock.
     */
    public void setCopyingFinalized(boolean copyingFinalized) {
        boolean changed;
    	synchronized (this) {
    		changed = this.copyingFinalized != copyingFinalized;
    		this.copyingFinalized = copyingFinalized;
		}
        if (changed && countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }

    /**
     * True while the main extraction has not COMPLETED, or while LOB extraction runs
     * asynchronously and has not COMPLETED. Once both are complete, it is false.
     */
    public boolean isDeleteFromS3() {
    	if (getExtractingInfo().getState() != ProcessingState.COMPLETED) {
    		return true;
    	}
		if (isLOBExtractingAsynchronously()
				&& getLOBExtractingInfo().getState() != ProcessingState.COMPLETED) {
	    	return true;
		}
    	return false;
    }

    /**
     * Records an extractor report and turns the ProcessingState into an overall SubTaskState.
     * Example: ENQUEUED becomes RUNNING, and UNKNOWN becomes PENDING. A state outside the switch
     * leaves subTaskState null, so the overall state is not touched.
     */
    public void updateExtractingInfo(ProcessingState state, ExtractingProgress extractingProgress, long elapsedTime, String message,
    									   boolean extractingLOBs, long lobCount) {
    	boolean forceUpdateObservers = false;
    	SubTaskState subTaskState = null;
    	synchronized (this) {
    		this.extractingLOBs = extractingLOBs;
    		this.lobCount = lobCount; 
        	// The last argument marks the update as a failure only when the reported state is
        	// FAILED.
        	extractingInfo.update(state, extractingProgress.getProgress(), elapsedTime, state == ProcessingState.FAILED);
            // Goes through setProgress, so a report without usable progress keeps the previously
            // stored value. The monitor is reentrant, so calling it inside this block is fine.
            setProgress(extractingProgress);
        	extractingInfo.setMessage(message);
        	// ENQUEUED and RUNNING both map to RUNNING, but only RUNNING forces a notification.
        	// That lets observers see each progress tick even though the state does not change.
        	switch (state) {
        		case UNKNOWN:
        			subTaskState = SubTaskState.PENDING;
        			break;
        		case ENQUEUED:
        			subTaskState = SubTaskState.RUNNING;
        			break;
        		case RUNNING:
        			subTaskState = SubTaskState.RUNNING;
        			forceUpdateObservers = true;
        			break;
        		case FAILED:
        			subTaskState = SubTaskState.FAILED;
        			break;
        		case COMPLETED:
        			subTaskState = SubTaskState.COMPLETED;
        			break;
        		case STOPPED:
        			subTaskState = SubTaskState.STOPPED;
        			break;
			default:
				break;
        	}
		}
    	// setState is called after the lock is released, so observers run without the monitor
    	// held.
    	if (!Objects.isNull(subTaskState)) {
    		setState(subTaskState, forceUpdateObservers);
    	}
    }
    
    /**
     * Mirrors updateExtractingInfo for LOB extraction, but does not change the overall state. It
     * only logs the mapped state and notifies observers with a null argument.
     */
    public void updateLOBExtractingInfo(ProcessingState state, ExtractingProgress extractingProgress, long elapsedTime) {
    	SubTaskState subTaskState = null;
        synchronized (this) {
            lobExtractingInfo.update(state, extractingProgress.getProgress(), elapsedTime, state == ProcessingState.FAILED);
            // The same acceptance rule as setProgress written as its negation: 1.0 or more is
            // stored, and below 1 is stored only with progress above 0 and a row count of at least
            // 0.
            if (!(extractingProgress.getProgress() < 1) || (extractingProgress.getProgress() > 0
				&& extractingProgress.getProcessedRowNum() > -1)) {
                lobExtractingProgress = extractingProgress;
            }
            switch (state) {
	    		case UNKNOWN:
	    			subTaskState = SubTaskState.PENDING;
	    			break;
	    		case ENQUEUED:
	    			subTaskState = SubTaskState.RUNNING;
	    			break;
	    		case RUNNING:
	    			subTaskState = SubTaskState.RUNNING;
	    			break;
	    		case FAILED:
	    			subTaskState = SubTaskState.FAILED;
	    			break;
	    		case COMPLETED:
	    			subTaskState = SubTaskState.COMPLETED;
	    			break;
	    		case STOPPED:
	    			subTaskState = SubTaskState.STOPPED;
	    			break;
			default:
				break;
        	}
            Log.writeInfo("[%s]: Updating subTask LOB extracting state to %s by extracting task... (extracting task state = %s)",
            		getSubTaskDescription(),
            		subTaskState.toString(),
            		state.toString());
        }
        // Notifies whenever a state was mapped, changed or not, because the state itself is not
        // stored here.
        if (!Objects.isNull(subTaskState) && countObservers() > 0) {
            setChanged();
            notifyObservers(null);
        }
    }
    
    /**
     * A COMPLETED report also marks copying finalized and stamps the finish time, with no change
     * check. Every call then notifies observers with a null argument.
     */
    public void updateFinalizingInfo(ProcessingState state, double progress, long elapsedTime) {
        synchronized (this) {
        	finalizingInfo.update(state, progress, elapsedTime, state == ProcessingState.FAILED);
            if (state == ProcessingState.COMPLETED) {
            	copyingFinalized = true;
            	copyingFinishTime = System.currentTimeMillis();
            }
        }
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(null);
        }
    }

    /**
     * Same as the five-argument form with no message.
     */
    public void updateUnitCopyingInfo(SubTaskUnit unit, ProcessingState state, double progress, long elapsedTime) {
    	updateUnitCopyingInfo(unit, state, progress, elapsedTime, null);
    }
    
    /**
     * Looks up the unit's copying info under the lock, so the unit must be registered (see
     * getUnitInfo). The missing-info branch only logs, and observers are still notified.
     */
    public void updateUnitCopyingInfo(SubTaskUnit unit, ProcessingState state, double progress, long elapsedTime, String message) {
    	synchronized (this) {
    		ProcessingInfo copying = getUnitCopyingInfo(unit);
    		if (copying != null) {
                copying.update(state, progress, elapsedTime, state == ProcessingState.FAILED, message);
    		} else {
    			Log.writeError("Copying info for unit %s is't found", null, unit.toString());
    		}
        }
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(null);
        }
    }

    /**
     * The uploading counterpart of updateUnitCopyingInfo, without a message argument.
     */
    public void updateUnitUploadingInfo(SubTaskUnit unit, ProcessingState state, double progress, long elapsedTime) {
    	synchronized (this) {
    		ProcessingInfo uploading = getUnitUploadingInfo(unit);
    		if (uploading != null) {
                uploading.update(state, progress, elapsedTime, state == ProcessingState.FAILED);
    		} else {
    			Log.writeError("Uploading info for unit %s is't found", null, unit.toString());
    		}
        }
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(null);
        }
    }

    /**
     * Forces finalizing to COMPLETED with progress 1.0 and adds elapsedTime to its net time.
     * Unlike updateFinalizingInfo, it notifies with the overall state rather than null.
     */
    public void finalizeCopying(long elapsedTime) {
        synchronized (this) {
        	finalizingInfo.setState(ProcessingState.COMPLETED);
        	finalizingInfo.addNetProcessingTime(elapsedTime);
        	finalizingInfo.setProgress(1.0);
            copyingFinalized = true;
            copyingFinishTime = System.currentTimeMillis();
        }
        if (countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }

    public boolean isS3BucketCleaned() {
        return s3BucketCleaned;
    }

    /**
     * Notifies observers only when the flag actually changes.
     */
    public void setS3BucketCleaned(boolean s3BucketCleaned) {
        boolean changed;
        synchronized (this) {
    		changed = this.s3BucketCleaned != s3BucketCleaned;
        	this.s3BucketCleaned = s3BucketCleaned;
        }
        if (changed && countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }

    public boolean isLocalFolderCleaned() {
		return localFolderCleaned;
	}

	/**
	 * The same change-then-notify pattern as setS3BucketCleaned.
	 */
	public void setLocalFolderCleaned(boolean localFolderCleaned) {
        boolean changed;
        synchronized (this) {
    		changed = this.localFolderCleaned != localFolderCleaned;
        	this.localFolderCleaned = localFolderCleaned;
        }
        if (changed && countObservers() > 0) {
            setChanged();
            notifyObservers(state);
        }
    }

	/**
	 * Kept on this object and cleared by reset. No method here increments it.
	 */
	public int getExtractAttemptCount() {
        return extractAttemptCount;
    }

    public void setExtractAttemptCount(int extractAttemptCount) {
        this.extractAttemptCount = extractAttemptCount;
    }

    /**
     * Reads from the stored extraction progress, which setProgress may have kept from an earlier
     * report.
     */
    public long getProcessedRowNum() {
        return extractingProgress.getProcessedRowNum();
    }

    public String getSubTaskDescription() {
        return subTask.subTaskDescription();
    }

    /**
     * Plain unsynchronized flags. See reinit and reset for when they are cleared.
     */
    public boolean isTerminating() {
        return isTerminating;
    }

    public void setTerminating(boolean terminating) {
        isTerminating = terminating;
    }

    public boolean isStopping() {
        return isStopping;
    }

    public void setStopping(boolean stopping) {
        isStopping = stopping;
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    public void setDeleting(boolean deleting) {
        isDeleting = deleting;
    }

    public boolean isTruncating() {
        return isTruncating;
    }

    public void setTruncating(boolean truncating) {
        isTruncating = truncating;
    }

    public long getExtractingPreviousRunTime() {
        return extractingPreviousRunTime;
    }

    public void setExtractingPreviousRunTime(long extractingPreviousRunTime) {
        this.extractingPreviousRunTime = extractingPreviousRunTime;
    }

    public long getExtractingStartTime() {
        return extractingStartTime;
    }

    public void setExtractingStartTime(long extractingStartTime) {
        this.extractingStartTime = extractingStartTime;
    }

    public long getExtractingFinishTime() {
        return extractingFinishTime;
    }

    public void setExtractingFinishTime(long extractingFinishTime) {
        this.extractingFinishTime = extractingFinishTime;
    }

    public boolean isExtractingLOBs() {
        return extractingLOBs;
    }

    public void setExtractingLOBs(boolean extractingLOBs) {
        this.extractingLOBs = extractingLOBs;
    }

    public long getLobCount() {
        return lobCount;
    }

    public void setLobCount(long lobCount) {
        this.lobCount = lobCount;
    }

    public long getUploadingPreviousRunTime() {
        return uploadingPreviousRunTime;
    }

    public void setUploadingPreviousRunTime(long uploadingPreviousRunTime) {
        this.uploadingPreviousRunTime = uploadingPreviousRunTime;
    }

    public long getUploadingStartTime() {
        return uploadingStartTime;
    }

    public void setUploadingStartTime(long uploadingStartTime) {
        this.uploadingStartTime = uploadingStartTime;
    }

    public long getUploadingFinishTime() {
        return uploadingFinishTime;
    }

    public void setUploadingFinishTime(long uploadingFinishTime) {
        this.uploadingFinishTime = uploadingFinishTime;
    }

    public long getCopyingPreviousRunTime() {
        return copyingPreviousRunTime;
    }

    public void setCopyingPreviousRunTime(long copyingPreviousRunTime) {
        this.copyingPreviousRunTime = copyingPreviousRunTime;
    }

    public long getCopyingStartTime() {
        return copyingStartTime;
    }

    public void setCopyingStartTime(long copyingStartTime) {
        this.copyingStartTime = copyingStartTime;
    }

    public long getCopyingFinishTime() {
        return copyingFinishTime;
    }

    public void setCopyingFinishTime(long copyingFinishTime) {
        this.copyingFinishTime = copyingFinishTime;
    }

    public boolean isStageTableDeleted() {
        return stageTableDeleted;
    }

    public void setStageTableDeleted(boolean stageTableDeleted) {
        this.stageTableDeleted = stageTableDeleted;
    }

    public boolean isTestTableDeleted() {
        return testTableDeleted;
    }

    public void setTestTableDeleted(boolean testTableDeleted) {
        this.testTableDeleted = testTableDeleted;
    }

    /**
     * Returns the overall state: extraction has no separate state field.
     */
    public SubTaskState getExtractingState() {
    	return getState();
    }
    
    /**
     * Adds the time since the previous call to the extraction total. Example: the stamp is 0, so a
     * call at 1000 only arms it. A later call at 1500 adds 500 and moves the stamp to 1500. After
     * reinit, the gap until the next call is skipped.
     */
    public long updateAndGetExtractingProcessingTime() {
    	long currTime = System.currentTimeMillis();
    	if (extractingProcessingTimeStamp.get() == 0)
    		extractingProcessingTimeStamp.set(currTime);
    	else
    		extractingPreviousRunTime += currTime - extractingProcessingTimeStamp.getAndSet(currTime);
    	return extractingPreviousRunTime;
    }

    /**
     * Same arming and accumulating scheme, but for LOB extraction with its own stamp and total.
     */
    public long updateAndGetLobExtractingProcessingTime() {
    	long currTime = System.currentTimeMillis();
    	if (lobExtractingProcessingTimeStamp.get() == 0)
    		lobExtractingProcessingTimeStamp.set(currTime);
    	else
    		lobExtractingPreviousRunTime += currTime - lobExtractingProcessingTimeStamp.getAndSet(currTime);
    	return lobExtractingPreviousRunTime;
    }

    /**
     * Same scheme for unit uploading. Its clock is disarmed by reinit like the others.
     */
    public long updateAndGetUploadingProcessingTime() {
    	long currTime = System.currentTimeMillis();
    	if (uploadingProcessingTimeStamp.get() == 0)
    		uploadingProcessingTimeStamp.set(currTime);
    	else
    		uploadingPreviousRunTime += currTime - uploadingProcessingTimeStamp.getAndSet(currTime);
    	return uploadingPreviousRunTime;
    }

    /**
     * Same scheme for copying.
     */
    public long updateAndGetCopyingProcessingTime() {
    	long currTime = System.currentTimeMillis();
    	if (copyingProcessingTimeStamp.get() == 0)
    		copyingProcessingTimeStamp.set(currTime);
    	else
    		copyingPreviousRunTime += currTime - copyingProcessingTimeStamp.getAndSet(currTime);
    	return copyingPreviousRunTime;
    }

    /**
     * Same scheme for LOB folder uploading.
     */
    public long updateAndGetLobUploadingProcessingTime() {
    	long currTime = System.currentTimeMillis();
    	if (lobUploadingProcessingTimeStamp.get() == 0)
    		lobUploadingProcessingTimeStamp.set(currTime);
    	else
    		lobUploadingPreviousRunTime += currTime - lobUploadingProcessingTimeStamp.getAndSet(currTime);
    	return lobUploadingPreviousRunTime;
    }

    /**
     * These getters return the last accumulated total without advancing the clock.
     */
    public long getExtractingProcessingTime() {
    	return extractingPreviousRunTime;
    }
    
    public long getLobExtractingProcessingTime() {
    	return lobExtractingPreviousRunTime;
    }

    public long getUploadingProcessingTime() {
    	return uploadingPreviousRunTime;
    }
    
    public long getLobUploadingProcessingTime() {
    	return lobUploadingPreviousRunTime;
    }
    
    public long getCopyingProcessingTime() {
    	return copyingPreviousRunTime;
    }
    
    /**
     * Combines the non-null units' uploading states with the overall state and the stopping flag
     * into one upload-phase state.
     */
    public SubTaskState getUploadingState() {
		SubTaskState modeState = null;
		SubTaskState stiState = getExtractingState();
		// True when every slot is null or the list is empty. Only then can a completed extraction
		// with nothing to upload count as finished.
		boolean unitIsAbsent = getUnitsInfo().stream().filter(Objects::nonNull).count()==0;
		ProcessingState uploadingState = ProcessingState.UNKNOWN;
		List<ProcessingState> uploadingStates = 
				getUnitsInfo().stream().filter(Objects::nonNull).map( stui -> stui.getUploadingInfo().getState()).collect(Collectors.toList());
		// With no units, STOPPED is reported when stopping, otherwise UNKNOWN, which becomes
		// PENDING, COMPLETED or FAILED below.
		if (uploadingStates.isEmpty()) {
			uploadingState = isStopping ? ProcessingState.STOPPED : ProcessingState.UNKNOWN;
		}
		else {
			// Priority order: any FAILED, then any ENQUEUED or RUNNING (both RUNNING), then any
			// STOPPED, then all COMPLETED. A mix such as COMPLETED plus UNKNOWN matches none of
			// these and stays UNKNOWN.
			if (uploadingStates.stream().anyMatch(st -> st == ProcessingState.FAILED)) {
				uploadingState = ProcessingState.FAILED;
			}
			else if (uploadingStates.stream().anyMatch(st -> st == ProcessingState.ENQUEUED)) {
				uploadingState = ProcessingState.RUNNING;
			}
			else if (uploadingStates.stream().anyMatch(st -> st == ProcessingState.RUNNING)) {
				uploadingState = ProcessingState.RUNNING;
			}
			else if (uploadingStates.stream().anyMatch(st -> st == ProcessingState.STOPPED)) {
				uploadingState = ProcessingState.STOPPED;
			}
			else if (uploadingStates.stream().allMatch(st -> 	st == ProcessingState.COMPLETED)) {
				// All units have uploaded but extraction may still add units, so the phase counts
				// as COMPLETED only after the overall state is COMPLETED.
				if (stiState == SubTaskState.COMPLETED) {
					uploadingState = ProcessingState.COMPLETED;
				} else {
					uploadingState = isStopping ? ProcessingState.STOPPED : ProcessingState.RUNNING;
				}
			}
		}
		// COMPLETED needs both the units and extraction complete. An UNKNOWN upload turns into
		// FAILED when extraction failed and into PENDING otherwise.
		boolean hasCompleted = uploadingState == ProcessingState.COMPLETED && stiState == SubTaskState.COMPLETED;
		if (hasCompleted || (uploadingState == ProcessingState.UNKNOWN && stiState == SubTaskState.COMPLETED && unitIsAbsent)) {
			modeState = SubTaskState.COMPLETED;
		} else if ((uploadingState == ProcessingState.UNKNOWN) && stiState == SubTaskState.FAILED ) {
			modeState = SubTaskState.FAILED;
		}
		else {
			// Relies on SubTaskState having constants named like the ProcessingState values that
			// reach this line: FAILED, RUNNING and STOPPED.
			modeState = (uploadingState == ProcessingState.UNKNOWN) ? SubTaskState.PENDING : SubTaskState.valueOf(uploadingState.name());
		}
		return modeState;
	}

    /**
     * Derives the copy-phase state. Finalization, or a completed extraction with no units, wins
     * outright. Failed extraction with no units is FAILED, and otherwise the non-null units'
     * copying states decide.
     */
    public SubTaskState getCopyingState() {
    	SubTaskState modeState = null;
    	SubTaskState stiState = getExtractingState();
		boolean unitIsAbsent = getUnitsInfo().stream().filter(Objects::nonNull).count()==0;
    	if ( isCopyingFinalized() || (stiState == SubTaskState.COMPLETED && unitIsAbsent)) {
			modeState = SubTaskState.COMPLETED;
    	} else if (unitIsAbsent && stiState == SubTaskState.FAILED) {
			modeState = SubTaskState.FAILED;
    	} else {
    		ProcessingState copyingState = ProcessingState.UNKNOWN;
    		List<ProcessingState> copyingStates = 
    				getUnitsInfo().stream().filter(Objects::nonNull).map( stui -> stui.getCopyingInfo().getState()).collect(Collectors.toList());
    		// UNKNOWN states count as not started, so an all-UNKNOWN list is handled like an empty
    		// one.
    		if (copyingStates.isEmpty() || copyingStates.stream().allMatch(st -> st == ProcessingState.UNKNOWN)) {
    			copyingState = isStopping ? ProcessingState.STOPPED : ProcessingState.UNKNOWN;
    		} else {
    			// Priority FAILED, RUNNING, STOPPED, then any COMPLETED. ENQUEUED is not checked,
    			// so a list such as ENQUEUED plus UNKNOWN stays UNKNOWN and is reported as
    			// PENDING, or as FAILED when extraction failed.
    			if (copyingStates.stream().anyMatch(st -> st == ProcessingState.FAILED)) {
    				copyingState = ProcessingState.FAILED;
    			} else if (copyingStates.stream().anyMatch(st -> st == ProcessingState.RUNNING)) {
    				copyingState = ProcessingState.RUNNING;
    			} else if (copyingStates.stream().anyMatch(st -> st == ProcessingState.STOPPED)) {
    				copyingState = ProcessingState.STOPPED;
    			} else if (copyingStates.stream().anyMatch(st -> st == ProcessingState.COMPLETED)) {
    				copyingState = isStopping ? ProcessingState.STOPPED : ProcessingState.RUNNING;
    			}
    		}
    		// copyingState here is never COMPLETED, so this part resolves to FAILED, PENDING or
    		// the RUNNING and STOPPED states mapped by name.
    		boolean hasCompleted = copyingState == ProcessingState.COMPLETED && stiState == SubTaskState.COMPLETED;
    		if (hasCompleted || (copyingState == ProcessingState.UNKNOWN && stiState == SubTaskState.COMPLETED && unitIsAbsent)) {
    			modeState = SubTaskState.COMPLETED;
    		} else if ((copyingState == ProcessingState.UNKNOWN) && stiState == SubTaskState.FAILED ) {
    			modeState = SubTaskState.FAILED;
    		} else {
    			modeState = (copyingState == ProcessingState.UNKNOWN) ? SubTaskState.PENDING : SubTaskState.valueOf(copyingState.name());
    		}
    	}
    	return modeState;
    }
    
	/**
	 * The subtask counts as complete once the upload phase is COMPLETED, which already requires
	 * the overall state to be COMPLETED.
	 */
	public boolean isSubTaskCompleted() {
		SubTaskState uploadingState = getUploadingState();
		return (uploadingState == SubTaskState.COMPLETED);
	}
	
	/**
	 * True when LOBs are not being extracted, when no LOB folder is registered, or when every
	 * registered folder's upload has COMPLETED.
	 */
	public boolean isSubTaskLobCompleted() {
		if (extractingLOBs) {
			List<SubTaskLobInfo> list = getListSubTaskLobInfo();
			if (!list.isEmpty() &&
			list.stream().map(subTaskLobInfo -> subTaskLobInfo.getProcessingInfo().getState()).
			anyMatch(processingState -> processingState != ProcessingState.COMPLETED) ) {
				return false;
			}
		}
		return true;
	}

    /**
     * Lists each unit slot in order, showing "null" for empty slots and adding the attempt count
     * in parentheses when it is not zero, e.g. FAILED(2).
     */
    public String stateDescription() {
        return "SubTaskInfo.stateDescription{" +
                "subTask=" + subTask.getId() + ", extractingState=" + getExtractingState() + ", extractingProgress=" + extractingProgress +
                ", errorMessage='" + errorMessage + '\'' + ", isTerminating=" + Boolean.toString(isTerminating) + ", isStopping=" + Boolean.toString(isStopping) +
                ", isDeleting=" + Boolean.toString(isDeleting) + ", uploadingStates=" + getUnitsInfo().stream().map(stui -> stui == null ? "null" : stui.getUploadingInfo().getState().toString() + (stui.getUploadingInfo().getAttempt() == 0 ? "" : "(" + stui.getUploadingInfo().getAttempt() + ")")).collect(Collectors.toList()) +
                ", copyingStates=" + getUnitsInfo().stream().map(stui -> stui == null ? "null" : stui.getCopyingInfo().getState() + (stui.getCopyingInfo().getAttempt() == 0 ? "" : "(" + stui.getCopyingInfo().getAttempt() + ")")).collect(Collectors.toList()) + '}' + "\n";
    }

    /**
     * Equality uses only the subtask, the overall state and the extraction progress value. All
     * three can change, so instances should not be kept in hashed collections across updates.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SubTaskInfo)) return false;

        SubTaskInfo that = (SubTaskInfo) object;

        if (Double.compare(that.getProgress(), getProgress()) != 0) return false;
        if (getSubTask() != null ? !getSubTask().equals(that.getSubTask()) : that.getSubTask() != null) return false;
        if (getState() != that.getState()) return false;
        return true;
    }

    /**
     * Hashes the same three values equals compares, combined with the usual 31-multiplier scheme
     * and the two halves of the double's bits.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = getSubTask() != null ? getSubTask().hashCode() : 0;
        result = 31 * result + (getState() != null ? getState().hashCode() : 0);
        temp = Double.doubleToLongBits(getProgress());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * unitCount is the list size, so it includes empty slots left by deleteUnit or by padding in
     * addUnit.
     */
    @Override
    public String toString() {
        return "SubTaskInfo{" +
                "subTask=" + subTask.getId() + ", state=" + state + ", errorMessage='" + errorMessage + '\'' +
                ", extractingProgress=" + extractingProgress + ", unitCount=" + unitsInfo.size() + '}' +
                "\n";
    }
}
