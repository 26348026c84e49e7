/*
 * A serializable, logic-free carrier for an extractor's identity and settings: id, name, vendor,
 * tasks, output file size, start fetch size, description, location and registration date. Unlike
 * StoreObj it holds no state, timers, messages or SSL stores. It has no defaults, so numbers start
 * at 0 and references start at null.
 */
package com.amazon.dmt;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.Task;

import java.io.Serializable;

/**
 * State of App
 */
class StoreObjData implements Serializable {

    /**
     * Fixed serial id, so changing fields keeps older serialized forms readable as long as their
     * types still match.
     */
    private static final long serialVersionUID = 9104926294671314289L;

    private String extractorId;
    private String extractorName;
    private Vendor vendor;
    /**
     * Stored and returned as the same array reference, so changes made by a caller show through.
     */
    private Task[] tasks;
    /**
     * Starts at 0 here; StoreObj's 10,485,760-byte default is not applied.
     */
    private long outFileSize;
    private int startFetchSize;
    private String extractorDescription;
    private String extractorLocation;
    /**
     * Kept as a string, with no format check.
     */
    private String registrationUtcDate;

    public String getExtractorId() {
        return extractorId;
    }

    public void setExtractorId(String extractorId) {
        this.extractorId = extractorId;
    }

    public String getExtractorName() {
        return extractorName;
    }

    public void setExtractorName(String extractorName) {
        this.extractorName = extractorName;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public Task[] getTasks() {
        return tasks;
    }

    public void setTasks(Task[] tasks) {
        this.tasks = tasks;
    }

    public long getOutFileSize() {
        return outFileSize;
    }

    public void setOutFileSize(long outFileSize) {
        this.outFileSize = outFileSize;
    }

    public int getStartFetchSize() {
        return startFetchSize;
    }

    public void setStartFetchSize(int startFetchSize) {
        this.startFetchSize = startFetchSize;
    }

    public String getExtractorDescription() {
        return extractorDescription;
    }

    public void setExtractorDescription(String extractorDescription) {
        this.extractorDescription = extractorDescription;
    }

    public String getExtractorLocation() {
        return extractorLocation;
    }

    public void setExtractorLocation(String extractorLocation) {
        this.extractorLocation = extractorLocation;
    }

    public String getRegistrationUtcDate() {
        return registrationUtcDate;
    }

    public void setRegistrationUtcDate(String registrationUtcDate) {
        this.registrationUtcDate = registrationUtcDate;
    }
}
