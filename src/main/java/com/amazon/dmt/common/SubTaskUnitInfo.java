/*
 * Tracks one SubTaskUnit through three stages, uploading, transferring and copying, each with its
 * own ProcessingInfo, plus an uploaded-data size and two cleanup flags. The one-argument
 * constructor creates the uploading and copying records, but the transferring record stays null
 * until setTransferringInfo supplies it. The size and the flags live in atomic holders so
 * concurrent writers and readers see the latest value. Equality and hashing use only the unit, so
 * status changes never move an entry within a hash set.
 */
package com.amazon.dmt.common;

import com.amazon.dmt.Transferable;
import com.amazon.dmt.extractor.SubTaskUnit;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fields still equal to a new instance's values, such as null stage records, are left out of JSON.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SubTaskUnitInfo implements Transferable, Serializable {

    private static final long serialVersionUID = -2453868519321113282L;

    private SubTaskUnit unit;

    private ProcessingInfo uploadingInfo;

    private ProcessingInfo transferringInfo;

    private ProcessingInfo copyingInfo;

    /**
     * -1 marks that no uploaded size has been recorded yet.
     */
    private AtomicLong sizeOfUploadedData = new AtomicLong(-1);

    /**
     * Both cleanup flags start false and are set independently, one for the S3 copy and one for
     * the local copy.
     */
    private AtomicBoolean s3Cleaned = new AtomicBoolean(false);

    private AtomicBoolean localCleaned = new AtomicBoolean(false);

    public SubTaskUnitInfo(){}

    public SubTaskUnitInfo(SubTaskUnit unit){
        this.unit = unit;
        this.uploadingInfo = new ProcessingInfo();
        this.copyingInfo = new ProcessingInfo();
    }

    public SubTaskUnit getUnit() {
        return unit;
    }

    public void setUnit(SubTaskUnit unit) {
        this.unit = unit;
    }

    public ProcessingInfo getUploadingInfo() {
        return uploadingInfo;
    }

    public void setUploadingInfo(ProcessingInfo uploadingInfo) {
        this.uploadingInfo = uploadingInfo;
    }

    @Override
    public ProcessingInfo getTransferringInfo() {
        return transferringInfo;
    }

    @Override
    public void setTransferringInfo(ProcessingInfo transferringInfo) {
        this.transferringInfo = transferringInfo;
    }

    public ProcessingInfo getCopyingInfo() {
        return copyingInfo;
    }

    public void setCopyingInfo(ProcessingInfo copyingInfo) {
        this.copyingInfo = copyingInfo;
    }

    public boolean isS3Cleaned() {
        return s3Cleaned.get();
    }

    public void setS3Cleaned(boolean s3Cleaned) {
        this.s3Cleaned.set(s3Cleaned);
    }

    public boolean isLocalCleaned() {
        return localCleaned.get();
    }

    public void setLocalCleaned(boolean localCleaned) {
        this.localCleaned.set(localCleaned);
    }

    public long getSizeOfUploadedData() {
        return sizeOfUploadedData.get();
    }

    public void setSizeOfUploadedData(long size) {
        this.sizeOfUploadedData.set(size);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SubTaskUnitInfo)) return false;

        SubTaskUnitInfo that = (SubTaskUnitInfo) object;
        // unit must be non-null here; an instance built with the no-argument constructor throws
        // NullPointerException when compared or hashed.
        return getUnit().equals(that.getUnit());
    }

    @Override
    public int hashCode() {
        return getUnit().hashCode();
    }
}
