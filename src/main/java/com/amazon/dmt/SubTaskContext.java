/*
 * Per-subtask progress record that serializes everything a subtask tracks: id, state and error,
 * cleanup flags, attempt count, extract and LOB progress, unit contexts, LOB map and count,
 * stop/delete/truncate flags, and start, finish and previous-run times for the extracting,
 * uploading and copying stages. It has no logic, only properties. Boxed Boolean, Integer and Long
 * fields can be null to mean "not recorded yet"; several flags default to FALSE and the LOB map
 * and finalizing info start non-null.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.ProcessingInfo;
import com.amazon.dmt.common.SubTaskLobInfo;
import com.amazon.dmt.common.SubTaskUnitInfo;
import com.amazon.dmt.common.enums.SubTaskState;
import com.amazon.dmt.extractor.ExtractingProgress;
import com.amazon.dmt.extractor.SubTaskObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SubTaskContext implements Serializable {

    private static final long serialVersionUID = 7242526436543684045L;

    private String subTaskId;
    private SubTaskState state;
    private String errorMessage;

    /**
     * Boxed flags with no default: null, TRUE and FALSE are three distinct values, so callers must
     * check for null before unboxing.
     */
    private Boolean copyingFinalized;
    private Boolean s3BucketCleaned;
    private Boolean localFolderCleaned;

    /**
     * Null until first set, unlike lobCount, which starts at 0.
     */
    private Integer extractAttemptCount;

    private ExtractingProgress extractingProgress;
    /**
     * Starts null, whereas finalizingInfo starts as a fresh instance.
     */
    private ProcessingInfo lobExtractingInfo;
    private ExtractingProgress lobExtractingProgress;

    /**
     * Both list forms are marked Deprecated; unitsContext below holds units as a single object.
     */
    @Deprecated
    private List<SubTaskUnitContext> units;

    @Deprecated
    private List<SubTaskUnitInfo> unitsInfo;

    private SubTaskUnitsContext unitsContext;

    private boolean extractingLOBs;
    private boolean lobExtractingAsynchronously;
    /**
     * Starts as an empty HashMap with no key order. setLobs may replace it with any map, including
     * null.
     */
    private Map<String, SubTaskLobInfo> lobs = new HashMap<>();
    /**
     * Stored separately and never derived from the lobs map, so the two may differ unless callers
     * keep them in step.
     */
    private long lobCount;

    /**
     * A second SubTaskState, separate from state, with its own getter and setter and no link
     * between them.
     */
    private SubTaskState infoState;
    /**
     * The four action flags start as FALSE rather than null, but their setters accept null.
     */
    private Boolean isTerminating = Boolean.FALSE;
    private Boolean isStopping = Boolean.FALSE;
    private Boolean isDeleting = Boolean.FALSE;
    private Boolean isTruncating = Boolean.FALSE;

    /**
     * Held by reference in this serializable record, so serialization needs it to be serializable
     * too.
     */
    private SubTaskObject subTaskObject;

    /**
     * Each stage has previous-run, start and finish values, all nullable Longs with no units fixed
     * here. Nothing computes durations from them in this class.
     */
    private Long extractingPreviousRunTime;
    private Long extractingStartTime;
    private Long extractingFinishTime;

    private Long uploadingPreviousRunTime;
    private Long uploadingStartTime;
    private Long uploadingFinishTime;

    private Long copyingPreviousRunTime;
    private Long copyingStartTime;
    private Long copyingFinishTime;

    /**
     * Starts non-null, so reads work before any setter runs.
     */
    private ProcessingInfo finalizingInfo = new ProcessingInfo();

    /**
     * Both deletion markers default to FALSE and are set only through their setters.
     */
    private Boolean stageTableDeleted = Boolean.FALSE;
    private Boolean testTableDeleted = Boolean.FALSE;

    public String getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(String subTaskId) {
        this.subTaskId = subTaskId;
    }

    public SubTaskState getState() {
        return state;
    }

    public void setState(SubTaskState state) {
        this.state = state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ExtractingProgress getExtractingProgress() {
        return extractingProgress;
    }

    public void setExtractingProgress(ExtractingProgress extractingProgress) {
        this.extractingProgress = extractingProgress;
    }

    public ProcessingInfo getLobExtractingInfo() {
        return lobExtractingInfo;
    }

    public void setLobExtractingInfo(ProcessingInfo lobExtractingInfo) {
        this.lobExtractingInfo = lobExtractingInfo;
    }

    public ExtractingProgress getLobExtractingProgress() {
        return lobExtractingProgress;
    }

    public void setLobExtractingProgress(ExtractingProgress lobExtractingProgress) {
        this.lobExtractingProgress = lobExtractingProgress;
    }

    @Deprecated
    public List<SubTaskUnitContext> getUnits() {
        return units;
    }

    @Deprecated
    public void setUnits(List<SubTaskUnitContext> units) {
        this.units = units;
    }

    @Deprecated
    public List<SubTaskUnitInfo> getUnitsInfo() {
        return unitsInfo;
    }

    @Deprecated
    public void setUnitsInfo(List<SubTaskUnitInfo> unitsInfo) {
        this.unitsInfo = unitsInfo;
    }

    public SubTaskUnitsContext getUnitsContext() {
        return unitsContext;
    }

    public void setUnitsContext(SubTaskUnitsContext unitsContext) {
        this.unitsContext = unitsContext;
    }

    public boolean isExtractingLOBs() {
        return extractingLOBs;
    }

    public void setExtractingLOBs(boolean extractingLOBs) {
        this.extractingLOBs = extractingLOBs;
    }

    public boolean isLobExtractingAsynchronously() {
        return lobExtractingAsynchronously;
    }

    public void setLobExtractingAsynchronously(boolean lobExtractingAsynchronously) {
        this.lobExtractingAsynchronously = lobExtractingAsynchronously;
    }

    public Map<String, SubTaskLobInfo> getLobs() {
        return lobs;
    }

    public void setLobs(Map<String, SubTaskLobInfo> lobs) {
        this.lobs = lobs;
    }

    public long getLobCount() {
        return lobCount;
    }

    public void setLobCount(long lobCount) {
        this.lobCount = lobCount;
    }

    public Boolean getCopyingFinalized() {
        return copyingFinalized;
    }

    public void setCopyingFinalized(Boolean copyingFinalized) {
        this.copyingFinalized = copyingFinalized;
    }

    public Boolean getS3BucketCleaned() {
        return s3BucketCleaned;
    }

    public void setS3BucketCleaned(Boolean s3BucketCleaned) {
        this.s3BucketCleaned = s3BucketCleaned;
    }

    public Boolean getLocalFolderCleaned() {
        return localFolderCleaned;
    }

    public void setLocalFolderCleaned(Boolean localFolderCleaned) {
        this.localFolderCleaned = localFolderCleaned;
    }

    public Integer getExtractAttemptCount() {
        return extractAttemptCount;
    }

    public void setExtractAttemptCount(Integer extractAttemptCount) {
        this.extractAttemptCount = extractAttemptCount;
    }

    public SubTaskState getInfoState() {
        return infoState;
    }

    public void setInfoState(SubTaskState infoState) {
        this.infoState = infoState;
    }

    /**
     * The getter drops the "is" prefix of the field, so bean tools see the property as
     * "terminating"; the other three action flags follow the same pattern.
     */
    public Boolean getTerminating() {
        return isTerminating;
    }

    public void setTerminating(Boolean terminating) {
        isTerminating = terminating;
    }

    public Boolean getStopping() {
        return isStopping;
    }

    public void setStopping(Boolean stopping) {
        isStopping = stopping;
    }

    public Boolean getDeleting() {
        return isDeleting;
    }

    public void setDeleting(Boolean deleting) {
        isDeleting = deleting;
    }

    public Boolean getTruncating() {
        return isTruncating;
    }

    public void setTruncating(Boolean truncating) {
        isTruncating = truncating;
    }

    public SubTaskObject getSubTaskObject() {
        return subTaskObject;
    }

    public void setSubTaskObject(SubTaskObject subTaskObject) {
        this.subTaskObject = subTaskObject;
    }

    public Long getExtractingPreviousRunTime() {
        return extractingPreviousRunTime;
    }

    public void setExtractingPreviousRunTime(Long extractingPreviousRunTime) {
        this.extractingPreviousRunTime = extractingPreviousRunTime;
    }

    public Long getExtractingStartTime() {
        return extractingStartTime;
    }

    public void setExtractingStartTime(Long extractingStartTime) {
        this.extractingStartTime = extractingStartTime;
    }

    public Long getExtractingFinishTime() {
        return extractingFinishTime;
    }

    public void setExtractingFinishTime(Long extractingFinishTime) {
        this.extractingFinishTime = extractingFinishTime;
    }

    public Long getUploadingPreviousRunTime() {
        return uploadingPreviousRunTime;
    }

    public void setUploadingPreviousRunTime(Long uploadingPreviousRunTime) {
        this.uploadingPreviousRunTime = uploadingPreviousRunTime;
    }

    public Long getUploadingStartTime() {
        return uploadingStartTime;
    }

    public void setUploadingStartTime(Long uploadingStartTime) {
        this.uploadingStartTime = uploadingStartTime;
    }

    public Long getUploadingFinishTime() {
        return uploadingFinishTime;
    }

    public void setUploadingFinishTime(Long uploadingFinishTime) {
        this.uploadingFinishTime = uploadingFinishTime;
    }

    public Long getCopyingPreviousRunTime() {
        return copyingPreviousRunTime;
    }

    public void setCopyingPreviousRunTime(Long copyingPreviousRunTime) {
        this.copyingPreviousRunTime = copyingPreviousRunTime;
    }

    public Long getCopyingStartTime() {
        return copyingStartTime;
    }

    public void setCopyingStartTime(Long copyingStartTime) {
        this.copyingStartTime = copyingStartTime;
    }

    public Long getCopyingFinishTime() {
        return copyingFinishTime;
    }

    public void setCopyingFinishTime(Long copyingFinishTime) {
        this.copyingFinishTime = copyingFinishTime;
    }

    public ProcessingInfo getFinalizingInfo() {
        return finalizingInfo;
    }

    public void setFinalizingInfo(ProcessingInfo finalizingInfo) {
        this.finalizingInfo = finalizingInfo;
    }

    /**
     * Returns the boxed flag, which holds FALSE unless a setter changed it.
     */
    public Boolean getStageTableDeleted() {
        return stageTableDeleted;
    }

    public void setStageTableDeleted(Boolean stageTableDeleted) {
        this.stageTableDeleted = stageTableDeleted;
    }

    public Boolean getTestTableDeleted() {
        return testTableDeleted;
    }

    public void setTestTableDeleted(Boolean testTableDeleted) {
        this.testTableDeleted = testTableDeleted;
    }
}
