/*
 * Holds one extractor agent's settings and live state: fetch size, output file size, identity
 * strings, vendor, a string-keyed task map, and an observable state. setExtractorState stores the
 * new state under the object's lock, then notifies registered observers with that value. Active
 * time is counted lazily: each read of getTotalActiveTime or getActiveTime adds the wall-clock
 * time since the previous read to both counters, using processingTimeStamp as the shared mark.
 * Jackson skips the fields marked JsonIgnore. Java serialization also skips the two transient SSL
 * stores, so they come back null after either round trip.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.TaskInfo;
import com.amazon.dmt.common.enums.ExtractorState;
import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.extractor.ssl.KeyStore;
import com.amazon.dmt.extractor.ssl.TrustStore;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicLong;

class StoreObj extends Observable implements Serializable {

    private static final long serialVersionUID = 6656530967414715891L;

    /**
     * Starting fetch size, 20000 unless set; equals and hashCode both include it.
     */
    private int startFetchSize = 20000;
    private String extractorName = "unknown";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes by default.
     */
    private long outFileSize = 10 * 1024 * 1024;
    /**
     * The default LinkedHashMap keeps tasks in insertion order, which toString's values listing
     * follows. getDescription and toString call methods on it, so it must be non-null when they
     * run.
     */
    private Map<String, TaskInfo> taskStorage = new LinkedHashMap<>();

    private Vendor vendor = Vendor.ORACLE;
    private ExtractorState extractorState = ExtractorState.UNKNOWN;

    private String extractorId = null;
    private String extractorDescription = null;
    private String extractorLocation = null;

    /**
     * Filled by setCurrentUtcDate as "yyyy-MM-dd HH:mm:ss" in UTC, or set directly as any string.
     */
    private String registrationUtcDate;
    /**
     * Unlike activeTime, this total is not JsonIgnore, so only the total survives a JSON round
     * trip. Both are advanced by updateProcessingTime in the same units as
     * System.currentTimeMillis.
     */
    private long totalActiveTime;

    @JsonIgnore
    private long activeTime;

    /**
     * Set at construction, so the first time read counts from when the object was created.
     */
    @JsonIgnore
    private AtomicLong processingTimeStamp = new AtomicLong(System.currentTimeMillis());

    @JsonIgnore
    private List<String> extractorStateMessages = null;

    /**
     * Transient and JsonIgnore, so neither serializer keeps it; deleteStorages also clears it.
     */
    @JsonIgnore
    private transient TrustStore trustStore;

    @JsonIgnore
    private transient KeyStore keyStore;

    /**
     * Swaps the mark for the current time and adds the elapsed gap to both counters. Example: mark
     * 1000, now 1600 gives delta 600, both totals grow by 600, and the mark becomes 1600.
     * getAndSet hands each interval to exactly one caller.
     */
    private void updateProcessingTime() {
        long currTime = System.currentTimeMillis();
        long delta = currTime - processingTimeStamp.getAndSet(currTime);
        totalActiveTime += delta;
        activeTime += delta;
    }

    public int getStartFetchSize() {
        return startFetchSize;
    }

    public void setStartFetchSize(int startFetchSize) {
        this.startFetchSize = startFetchSize;
    }

    public String getExtractorName() {
        return extractorName;
    }

    public void setExtractorName(String extractorName) {
        this.extractorName = extractorName;
    }

    public long getOutFileSize() {
        return outFileSize;
    }

    public void setOutFileSize(long outFileSize) {
        this.outFileSize = outFileSize;
    }

    public Map<String, TaskInfo> getTaskStorage() {
        return taskStorage;
    }

    public void setTaskStorage(Map<String, TaskInfo> taskStorage) {
        this.taskStorage = taskStorage;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    /**
     * Reads under the same lock the setter writes under.
     */
    public ExtractorState getExtractorState() {
        synchronized (this) {
            return extractorState;
        }
    }

    /**
     * setChanged must come first, because Observable only notifies when its changed flag is set.
     * Observers get the argument, not a re-read of the field, so each sees the value this call
     * stored. The notification runs outside the lock, so observers may call back into this object.
     */
    public void setExtractorState(ExtractorState extractorState) {
        synchronized (this) {
            this.extractorState = extractorState;
        }
        super.setChanged();
        super.notifyObservers(extractorState);
    }

    public String getExtractorId() {
        return extractorId;
    }

    public void setExtractorId(String extractorId) {
        this.extractorId = extractorId;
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

    /**
     * Not a plain read: each call advances both totals by the time since the last read of either
     * getter. Two calls in a row can therefore return different values.
     */
    public long getTotalActiveTime() {
        updateProcessingTime();
        return totalActiveTime;
    }

    /**
     * The mark is not reset here, so the next read adds the time since the previous read on top of
     * this value.
     */
    public void setTotalActiveTime(long totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }

    /**
     * Calling this also advances totalActiveTime, since both share one mark.
     */
    public long getActiveTime() {
        updateProcessingTime();
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public String getRegistrationUtcDate() {
        return registrationUtcDate;
    }

    public void setRegistrationUtcDate(String registrationUtcDate) {
        this.registrationUtcDate = registrationUtcDate;
    }

    /**
     * Overwrites any earlier value with the current UTC time at second precision.
     */
    @JsonIgnore
    public void setCurrentUtcDate() {
        registrationUtcDate = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public List<String> getExtractorStateMessages() {
        return extractorStateMessages;
    }

    public void setExtractorStateMessages(List<String> extractorStateMessages) {
        this.extractorStateMessages = extractorStateMessages;
    }

    public TrustStore getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(TrustStore trustStore) {
        this.trustStore = trustStore;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Each present store deletes itself and its reference is cleared. A second call therefore does
     * nothing.
     */
    public void deleteStorages() {
        if (Objects.nonNull(trustStore)) {
            trustStore.deleteTrustStore();
            trustStore = null;
        }
        if (Objects.nonNull(keyStore)) {
            keyStore.deleteKeyStore();
            keyStore = null;
        }
    }

    /**
     * Compares fetch size, output size, name, task map, vendor, state, id, description and
     * location. Times, registration date, state messages and SSL stores are ignored. Enums are
     * compared by identity, and null strings equal only null.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof StoreObj)) return false;

        StoreObj storeObj = (StoreObj) object;

        if (getStartFetchSize() != storeObj.getStartFetchSize()) return false;
        if (getOutFileSize() != storeObj.getOutFileSize()) return false;
        if (getExtractorName() != null ? !getExtractorName().equals(storeObj.getExtractorName()) : storeObj.getExtractorName() != null)
            return false;
        if (getTaskStorage() != null ? !getTaskStorage().equals(storeObj.getTaskStorage()) : storeObj.getTaskStorage() != null)
            return false;
        if (getVendor() != storeObj.getVendor()) return false;
        if (getExtractorState() != storeObj.getExtractorState()) return false;
        if (getExtractorId() != null ? !getExtractorId().equals(storeObj.getExtractorId()) : storeObj.getExtractorId() != null)
            return false;
        if (getExtractorDescription() != null ? !getExtractorDescription().equals(storeObj.getExtractorDescription()) : storeObj.getExtractorDescription() != null)
            return false;
        return getExtractorLocation() != null ? getExtractorLocation().equals(storeObj.getExtractorLocation()) : storeObj.getExtractorLocation() == null;
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike. The long is folded by XOR of
     * its halves. For 10,485,760 the high half is 0, so it folds to 10,485,760.
     */
    @Override
    public int hashCode() {
        int result = getStartFetchSize();
        result = 31 * result + (getExtractorName() != null ? getExtractorName().hashCode() : 0);
        result = 31 * result + (int) (getOutFileSize() ^ (getOutFileSize() >>> 32));
        result = 31 * result + (getTaskStorage() != null ? getTaskStorage().hashCode() : 0);
        result = 31 * result + (getVendor() != null ? getVendor().hashCode() : 0);
        result = 31 * result + (getExtractorState() != null ? getExtractorState().hashCode() : 0);
        result = 31 * result + (getExtractorId() != null ? getExtractorId().hashCode() : 0);
        result = 31 * result + (getExtractorDescription() != null ? getExtractorDescription().hashCode() : 0);
        result = 31 * result + (getExtractorLocation() != null ? getExtractorLocation().hashCode() : 0);
        return result;
    }

    /**
     * JsonIgnore keeps this computed text out of JSON output. It shows the task count rather than
     * the tasks themselves.
     */
    @JsonIgnore
    public String getDescription() {
        return "StoreObj{" +
                "extractorAgent{" +
                "Name='" + extractorName + '\'' +
                ", Id='" + extractorId + '\'' +
                ", State=" + extractorState +
                ", Description='" + extractorDescription + '\'' +
                ", Location='" + extractorLocation + '\'' +
                '}' +
                ", vendor=" + vendor +
                ", outFileSize=" + outFileSize +
                ", taskCount=" + taskStorage.size() +
                '}';
    }

    /**
     * Lists each task value in map order. Times and dates are left out.
     */
    @Override
    public String toString() {
        return "StoreObj{" +
                "extractorName='" + extractorName + '\'' +
                ", extractorId='" + extractorId + '\'' +
                ", extractorDescription='" + extractorDescription + '\'' +
                ", extractorLocation='" + extractorLocation + '\'' +
                ", extractorState=" + extractorState +
                ", vendor=" + vendor +
                ", outFileSize=" + outFileSize +
                ", startFetchSize=" + startFetchSize +
                ", taskStorage=" + taskStorage.values() +
                '}';
    }
}
