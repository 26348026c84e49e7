package com.amazon.dmt;

import com.amazon.dmt.common.ProcessingInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * The context of a single data unit: its folders and data files, row and order key ranges, the state of its
 * uploading and copying, and its cleanup flags. Unset numeric values are held as null.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
class UnitContext implements Serializable {

    /**
     * The status of the uploading procedure.
     */
    private ProcessingInfo uploadingInfo;

    /**
     * The status of the copying procedure.
     */
    private ProcessingInfo copyingInfo;

    /**
     * The sub-folders of the unit.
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
    private Long rowBegin;

    /**
     * The last row of the data unit.
     */
    private Long rowEnd;

    /**
     * The rows count.
     */
    private Long unitRowCount;

    /**
     * The first order key in the data unit.
     */
    private Long orderKeyBegin;

    /**
     * The last order key in the data unit.
     */
    private Long orderKeyEnd;

    /**
     * As with the ranges above, null means not set. With NON_DEFAULT on the class, null values are
     * left out of the JSON.
     */
    private Long sizeOfUploadedData;

    /**
     * Plain booleans default to false and false is left out of the JSON output, so a false flag
     * and an absent one read back alike.
     */
    private boolean s3Cleaned;

    private boolean localCleaned;

    /**
     * Not public.
     */
    UnitContext() {
    }

    /**
     *
     * @param folders The sub-folders of the unit.
     * @param files The data files which contain data source.
     * @param unitId The id of the data unit.
     * @param rowBegin The first row of the data unit.
     * @param rowEnd The last row of the data unit.
     * @param unitRowCount The rows count.
     * @param orderKeyBegin The first order key in the data unit.
     * @param orderKeyEnd The last order key in the data unit.
     * @param uploadingInfo The status of the uploading procedure.
     * @param copyingInfo The status of the copying procedure.
     * @param sizeOfUploadedData The size of the uploaded data.
     * @param s3Cleaned Flag for S3 object cleanup.
     * @param localCleaned Flag for local data file cleanup.
     */
    UnitContext(String[] folders, String[] files, int unitId, Long rowBegin, Long rowEnd, Long unitRowCount,
            Long orderKeyBegin, Long orderKeyEnd, ProcessingInfo uploadingInfo, ProcessingInfo copyingInfo,
            Long sizeOfUploadedData, boolean s3Cleaned, boolean localCleaned) {
        // Arrays and ProcessingInfo objects are stored by reference, not copied, so the caller and
        // this instance share them.
        this.folders = folders;
        this.files = files;
        this.unitId = unitId;
        this.rowBegin = rowBegin;
        this.rowEnd = rowEnd;
        this.unitRowCount = unitRowCount;
        this.orderKeyBegin = orderKeyBegin;
        this.orderKeyEnd = orderKeyEnd;
        this.uploadingInfo = uploadingInfo;
        this.copyingInfo = copyingInfo;
        this.sizeOfUploadedData = sizeOfUploadedData;
        this.s3Cleaned = s3Cleaned;
        this.localCleaned = localCleaned;
    }

    /**
     * @return The folders.
     */
    public String[] getFolders() {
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
        this.files = files;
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

    /**
     * @return row begin value
     */
    public Long getRowBegin() {
        return rowBegin;
    }

    /**
     * @param rowBegin row begin value
     */
    public void setRowBegin(Long rowBegin) {
        this.rowBegin = rowBegin;
    }

    /**
     * @return the rowBegin value, or -1 if it is not set
     */
    public long obtainRowBeginOrDefault() {
        // Returns a primitive long while the other obtain methods return Long. All of them turn
        // null back into the -1 marker that createInstance maps to null.
        return rowBegin == null ? -1 : rowBegin;
    }

    /**
     * @return row end value
     */
    public Long getRowEnd() {
        return rowEnd;
    }

    /**
     * @param rowEnd row end value
     */
    public void setRowEnd(Long rowEnd) {
        this.rowEnd = rowEnd;
    }

    /**
     * @return the rowEnd value, or -1 if it is not set
     */
    public Long obtainRowEndOrDefault() {
        // The int -1 and the Long are promoted to long, so the Long is unboxed only when it is
        // non-null and the result is boxed again. A null field therefore never throws here.
        return rowEnd == null ? -1 : rowEnd;
    }

    /**
     * @return the rows count
     */
    public Long getUnitRowCount() {
        return unitRowCount;
    }

    /**
     * @param unitRowCount the rows count
     */
    public void setUnitRowCount(Long unitRowCount) {
        this.unitRowCount = unitRowCount;
    }

    /**
     * @return the unitRowCount value, or -1 if it is not set
     */
    public Long obtainUnitRowCountOrDefault() {
        return unitRowCount == null ? -1 : unitRowCount;
    }

    /**
     * @return first order key value
     */
    public Long getOrderKeyBegin() {
        return orderKeyBegin;
    }

    /**
     * @param orderKeyBegin the first order key
     */
    public void setOrderKeyBegin(Long orderKeyBegin) {
        this.orderKeyBegin = orderKeyBegin;
    }

    /**
     * @return the orderKeyBegin value, or -1 if it is not set
     */
    public Long obtainOrderKeyBeginOrDefault() {
        return orderKeyBegin == null ? -1 : orderKeyBegin;
    }

    /**
     * @return last order key value
     */
    public Long getOrderKeyEnd() {
        return orderKeyEnd;
    }

    /**
     * @param orderKeyEnd the last order key
     */
    public void setOrderKeyEnd(Long orderKeyEnd) {
        this.orderKeyEnd = orderKeyEnd;
    }

    /**
     * @return the orderKeyEnd value, or -1 if it is not set
     */
    public Long obtainOrderKeyEndOrDefault() {
        return orderKeyEnd == null ? -1 : orderKeyEnd;
    }

    public ProcessingInfo getUploadingInfo() {
        return uploadingInfo;
    }

    public void setUploadingInfo(ProcessingInfo uploadingInfo) {
        this.uploadingInfo = uploadingInfo;
    }

    public ProcessingInfo getCopyingInfo() {
        return copyingInfo;
    }

    public void setCopyingInfo(ProcessingInfo copyingInfo) {
        this.copyingInfo = copyingInfo;
    }

    public Long getSizeOfUploadedData() {
        return sizeOfUploadedData;
    }

    public void setSizeOfUploadedData(Long sizeOfUploadedData) {
        this.sizeOfUploadedData = sizeOfUploadedData;
    }

    /**
     * @return the sizeOfUploadedData value, or -1 if it is not set
     */
    public Long obtainSizeOfUploadedDataOrDefault() {
        return sizeOfUploadedData == null ? -1 : sizeOfUploadedData;
    }

    /**
     * The boolean getter form makes Jackson name this property s3Cleaned.
     */
    public boolean isS3Cleaned() {
        return s3Cleaned;
    }

    public void setS3Cleaned(boolean s3Cleaned) {
        this.s3Cleaned = s3Cleaned;
    }

    public boolean isLocalCleaned() {
        return localCleaned;
    }

    public void setLocalCleaned(boolean localCleaned) {
        this.localCleaned = localCleaned;
    }
}
