/*
 * Pairs a SubTaskLob with its processing status, its transferring status and an uploaded-data
 * size. Equality and hashing depend only on the wrapped SubTaskLob, so two infos for the same LOB
 * with different status collapse into one entry in sets and map keys. The one-argument constructor
 * creates a fresh processing record, while the transferring record stays null until
 * setTransferringInfo is called.
 */
package com.amazon.dmt.common;

import com.amazon.dmt.Transferable;
import com.amazon.dmt.extractor.SubTaskLob;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class SubTaskLobInfo implements Transferable, Serializable {

    private static final long serialVersionUID = -181722703102974811L;

    private SubTaskLob subTaskLob;

    private ProcessingInfo processingInfo;

    private ProcessingInfo transferringInfo;

    /**
     * Starts at -1, which stands for no size recorded yet; the AtomicLong lets threads set and
     * read it without extra locking.
     */
    private AtomicLong sizeOfUploadedData = new AtomicLong(-1);

    public SubTaskLobInfo() {
    }

    public SubTaskLobInfo(SubTaskLob subTaskLob) {
        this.subTaskLob = subTaskLob;
        this.processingInfo = new ProcessingInfo();
    }

    public SubTaskLob getSubTaskLob() {
        return subTaskLob;
    }

    public void setSubTaskLob(SubTaskLob subTaskLob) {
        this.subTaskLob = subTaskLob;
    }

    public ProcessingInfo getProcessingInfo() {
        return processingInfo;
    }

    public void setProcessingInfo(ProcessingInfo processingInfo) {
        this.processingInfo = processingInfo;
    }

    @Override
    public ProcessingInfo getTransferringInfo() {
        return transferringInfo;
    }

    @Override
    public void setTransferringInfo(ProcessingInfo transferringInfo) {
        this.transferringInfo = transferringInfo;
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
        if (!(object instanceof SubTaskLobInfo)) return false;

        SubTaskLobInfo that = (SubTaskLobInfo) object;
        // subTaskLob must be set before comparing or hashing; with the no-argument constructor it
        // is null and this call throws NullPointerException.
        return getSubTaskLob().equals(that.getSubTaskLob());
    }

    @Override
    public int hashCode() {
        return getSubTaskLob().hashCode();
    }
}
