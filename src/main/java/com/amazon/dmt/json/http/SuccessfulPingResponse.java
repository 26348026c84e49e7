/*
 * Extends the successful reply with three extra strings: total active time, current active time
 * and a registration date. Version and status live in the superclass and are set through its
 * constructor or setters. The times are kept as text, so no arithmetic or parsing happens here.
 */
package com.amazon.dmt.json.http;

import com.amazon.dmt.json.extractor.Status;

/**
 * Successful response with the agent's active times (milliseconds, as strings) and its
 * registration date.
 */
public class SuccessfulPingResponse extends SuccessfulResponse {
    private String totalActiveTime;
    private String activeTime;
    private String registrationUtcDate;

    public SuccessfulPingResponse() {
    }

    public SuccessfulPingResponse(String version, Status status, String totalActiveTime, String activeTime,
                                  String registrationUtcDate) {
        // Version and status must go through the superclass constructor because its fields are
        // private.
        super(version, status);
        this.totalActiveTime = totalActiveTime;
        this.activeTime = activeTime;
        this.registrationUtcDate = registrationUtcDate;
    }

    public String getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(String totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public String getRegistrationUtcDate() {
        return registrationUtcDate;
    }

    public void setRegistrationUtcDate(String registrationUtcDate) {
        this.registrationUtcDate = registrationUtcDate;
    }

    @Override
    public String toString() {
        // Version and status are read through the getters for the same reason. They come first, so
        // the output keeps the superclass fields ahead of the new ones.
        return "SuccessfulPingResponse{" +
                "version='" + getVersion() + '\'' +
                ", status=" + getStatus() +
                ", totalActiveTime='" + totalActiveTime + '\'' +
                ", activeTime='" + activeTime + '\'' +
                ", registrationUtcDate='" + registrationUtcDate + '\'' +
                '}';
    }
}
