package com.amazon.dmt;

import com.amazon.dmt.extractor.enums.UploadState;

import java.io.Serializable;

/**
 * A record of a data unit: its row range, row count and order key range, the data files linked to it, the copy
 * command header used to load it, and the state of its uploading and copying.
 */
@Deprecated
class SubTaskUnitContext implements Serializable {

    /**
     * Kept fixed so instances written earlier still deserialize. Added fields are tolerated, but
     * changing a field's type makes reading old data fail.
     */
    private static final long serialVersionUID = -4476026453081572517L;

    /**
     * The root of the folders.
     */
    private String rootFolder;

    /**
     * The sub-folders.
     */
    private String[] folders;

    /**
     * The data files which contain data source.
     */
    private String[] files;

    /**
     * The id of the data unit.
     */
    private int unitId;

    /**
     * The first row of the data unit.
     */
    private long rowBegin;

    /**
     * The last row of the data unit.
     */
    private long rowEnd;

    /**
     * The rows count.
     */
    private long unitRowCount;

    /**
     * The header of the copy command.
     */
    private String copyCommandHeader;

    /**
     * The order key range sits beside the row range. Both are primitive longs, so a range that was
     * never set reads 0, not null.
     */
    private long orderKeyBegin;

    private long orderKeyEnd;

    /**
     * The uploading fields and the copying fields below form two groups of the same shape, and
     * both states use UploadState. The two groups are set independently, so one can advance while
     * the other stays unset.
     */
    private UploadState uploadingState;

    private double uploadingProgress;

    /**
     * Elapsed time and attempt count are only stored here; nothing in this class updates or resets
     * them.
     */
    private long uploadingElapsedTime;

    private int uploadingAttemptCount;

    /**
     * The error message if any.
     */
    private String uploadingMessage;

    /**
     * Primitive, so a size of zero cannot be told apart from a size that was never set.
     */
    private long sizeOfUploadedData;

    /**
     * The copying state has its own fields, so it can be set, retried and reported apart from
     * uploading.
     */
    private UploadState copyingState;

    private double copyingProgress;

    private long copyingElapsedTime;

    private int copyingAttemptCount;

    /**
     * Error message if any.
     */
    private String copyingMessage;

    /**
     * @return The root of the folders.
     */
    public String getRootFolder() {
        return rootFolder;
    }

    /**
     * @param rootFolder The root of the folders.
     */
    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    /**
     * @return The folders.
     */
    public String[] getFolders() {
        // Returns the held array itself, not a copy, so a caller's changes to it are seen by this
        // instance.
        return folders;
    }

    /**
     * @param folders The folders.
     */
    public void setFolders(String[] folders) {
        this.folders = folders;
    }

    /**
     * @return the data file names.
     */
    public String[] getFiles() {
        return files;
    }

    /**
     * @param files the data file names.
     */
    public void setFiles(String[] files) {
        // Stores the given array by reference, so later changes to it by the caller show up here.
        this.files = files;
    }

    public long getRowBegin() {
        return rowBegin;
    }

    public void setRowBegin(long rowBegin) {
        this.rowBegin = rowBegin;
    }

    public long getRowEnd() {
        return rowEnd;
    }

    public void setRowEnd(long rowEnd) {
        this.rowEnd = rowEnd;
    }

    /**
     * @return the rows count
     */
    public long getUnitRowCount() {
        return unitRowCount;
    }

    /**
     * @param unitRowCount the rows count
     */
    public void setUnitRowCount(long unitRowCount) {
        this.unitRowCount = unitRowCount;
    }

    /**
     * @return The header of the copy command.
     */
    public String getCopyCommandHeader() {
        return copyCommandHeader;
    }

    /**
     * @param copyCommandHeader The header of the copy command.
     */
    public void setCopyCommandHeader(String copyCommandHeader) {
        this.copyCommandHeader = copyCommandHeader;
    }

    public long getOrderKeyBegin() {
        return orderKeyBegin;
    }

    public void setOrderKeyBegin(long orderKeyBegin) {
        this.orderKeyBegin = orderKeyBegin;
    }

    public long getOrderKeyEnd() {
        return orderKeyEnd;
    }

    public void setOrderKeyEnd(long orderKeyEnd) {
        this.orderKeyEnd = orderKeyEnd;
    }

    /**
     * @return the unit Id.
     */
    public int getUnitId() {
        return unitId;
    }

    /**
     * @param unitId the unitId to set
     */
    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public UploadState getUploadingState() {
        return uploadingState;
    }

    public void setUploadingState(UploadState uploadingState) {
        this.uploadingState = uploadingState;
    }

    public double getUploadingProgress() {
        return uploadingProgress;
    }

    public void setUploadingProgress(double uploadingProgress) {
        this.uploadingProgress = uploadingProgress;
    }

    public long getUploadingElapsedTime() {
        return uploadingElapsedTime;
    }

    public void setUploadingElapsedTime(long uploadingElapsedTime) {
        this.uploadingElapsedTime = uploadingElapsedTime;
    }

    public int getUploadingAttemptCount() {
        return uploadingAttemptCount;
    }

    public void setUploadingAttemptCount(int uploadingAttemptCount) {
        this.uploadingAttemptCount = uploadingAttemptCount;
    }

    /**
     * @return Error message if any.
     */
    public String getUploadingMessage() {
        return uploadingMessage;
    }

    /**
     * @param uploadingMessage Error message if any.
     */
    public void setUploadingMessage(String uploadingMessage) {
        this.uploadingMessage = uploadingMessage;
    }

    public long getSizeOfUploadedData() {
        return sizeOfUploadedData;
    }

    public void setSizeOfUploadedData(long sizeOfUploadedData) {
        this.sizeOfUploadedData = sizeOfUploadedData;
    }

    public UploadState getCopyingState() {
        return copyingState;
    }

    public void setCopyingState(UploadState copyingState) {
        this.copyingState = copyingState;
    }

    public double getCopyingProgress() {
        return copyingProgress;
    }

    public void setCopyingProgress(double copyingProgress) {
        this.copyingProgress = copyingProgress;
    }

    public long getCopyingElapsedTime() {
        return copyingElapsedTime;
    }

    public void setCopyingElapsedTime(long copyingElapsedTime) {
        this.copyingElapsedTime = copyingElapsedTime;
    }

    public int getCopyingAttemptCount() {
        return copyingAttemptCount;
    }

    public void setCopyingAttemptCount(int copyingAttemptCount) {
        this.copyingAttemptCount = copyingAttemptCount;
    }

    /**
     * @return Error message if any.
     */
    public String getCopyingMessage() {
        return copyingMessage;
    }

    /**
     * @param copyingMessage Error message if any.
     */
    public void setCopyingMessage(String copyingMessage) {
        this.copyingMessage = copyingMessage;
    }

}
