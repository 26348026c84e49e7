/*
 * Holds one appliance status read from the XML "Status" element through field-level JAXB binding,
 * and is also written out as JSON. For JSON, class-level NON_DEFAULT leaves out properties whose
 * value matches that of a newly constructed instance. The observer fills the two timestamps, the
 * job state and the lock list itself, adding them to whatever the XML supplied.
 */
package com.amazon.dmt;

import com.amazon.dmt.jaxb.DateTimeAdapter;
import com.amazon.dmt.json.DateTimeSerializer;
import com.amazonaws.services.snowball.model.JobState;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.ZonedDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Status")
class SnowballStatus {
    /**
     * Placeholder status for a newly registered snowball, used until
     * a real status has been collected from the snowball status tool.
     */
    final static SnowballStatus EMPTY_STATUS = new SnowballStatus();

    /**
     * Elements marked required here are taken from the status XML that getSnowballStatus
     * deserializes.
     */
    @XmlElement(name = "snowballIp", required = true)
    private String snowballIp;
    @XmlElement(name = "snowballPort", required = true)
    private int snowballPort;
    @XmlElement(name = "snowballId", required = true)
    private String snowballId;
    /**
     * Both space values are stored in bytes, as their XML element names state.
     */
    @XmlElement(name = "totalSpaceInBytes", required = true)
    private long totalSpace;
    @XmlElement(name = "freeSpaceInBytes", required = true)
    private long freeSpace;
    @XmlElement(name = "jobId", required = true)
    private String jobId;
    @XmlElement(name = "snowballServerVersion", required = true)
    private String snowballServerVersion;
    @XmlElement(name = "snowballServerBuild", required = true)
    private String snowballServerBuild;
    @XmlElement(name = "snowballClientVersion", required = true)
    private String snowballClientVersion;
    /**
     * A round-trip time in milliseconds, read as an int.
     */
    @XmlElement(name = "snowballRoundTripLatencyInMillis", required = true)
    private int snowballRoundTripLatencyInMillis;

    /**
     * Set by the observer to the moment the status request began, even when the request fails. It
     * is converted through DateTimeAdapter for XML and DateTimeSerializer for JSON, under the name
     * snowballRequestTime.
     */
    @XmlElement(name = "snowballRequestTime", required = false)
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    @JsonProperty(value = "snowballRequestTime")
    @JsonSerialize(using = DateTimeSerializer.class)
    private ZonedDateTime statusTime;

    /**
     * Set only when status XML is actually received. On a failed fetch that reuses an old status,
     * it keeps the earlier receive time, so it can be older than statusTime.
     */
    @XmlElement(name = "snowballLastResponseTime", required = false)
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    @JsonProperty(value = "snowballLastResponseTime")
    @JsonSerialize(using = DateTimeSerializer.class)
    private ZonedDateTime statusTimeReceive;

    /**
     * This has no explicit XML name, so the field name is used. The observer fills it from the job
     * service and clears it when it reuses a stale status.
     */
    @XmlElement(required = false)
    private JobState jobState;
    /**
     * Holds the entries read from the appliance's lock folder; null until the first collection
     * sets it.
     */
    @XmlElement(required = false)
    private List<String> lockedBy;

    public String getSnowballIp() {
        return snowballIp;
    }

    public void setSnowballIp(String value) {
        this.snowballIp = value;
    }

    public int getSnowballPort() {
        return snowballPort;
    }

    public void setSnowballPort(int value) {
        this.snowballPort = value;
    }

    public String getSnowballId() {
        return snowballId;
    }

    public void setSnowballId(String value) {
        this.snowballId = value;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long value) {
        this.totalSpace = value;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long value) {
        this.freeSpace = value;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String value) {
        this.jobId = value;
    }

    public String getSnowballServerVersion() {
        return snowballServerVersion;
    }

    public void setSnowballServerVersion(String value) {
        this.snowballServerVersion = value;
    }

    public String getSnowballServerBuild() {
        return snowballServerBuild;
    }

    public void setSnowballServerBuild(String value) {
        this.snowballServerBuild = value;
    }

    public String getSnowballClientVersion() {
        return snowballClientVersion;
    }

    public void setSnowballClientVersion(String value) {
        this.snowballClientVersion = value;
    }

    public int getSnowballRoundTripLatencyInMillis() {
        return snowballRoundTripLatencyInMillis;
    }

    public void setSnowballRoundTripLatencyInMillis(int value) {
        this.snowballRoundTripLatencyInMillis = value;
    }

    public ZonedDateTime getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(ZonedDateTime statusTime) {
        this.statusTime = statusTime;
    }

    public ZonedDateTime getStatusTimeReceive() {
        return statusTimeReceive;
    }

    public void setStatusTimeReceive(ZonedDateTime statusTimeReceive) {
        this.statusTimeReceive = statusTimeReceive;
    }

    public JobState getJobState() {
        return jobState;
    }

    public void setJobState(JobState jobState) {
        this.jobState = jobState;
    }

    public List<String> getLockedBy() {
        return lockedBy;
    }

    /**
     * Stores the list reference as it is given.
     */
    public void setLockedBy(List<String> lockedBy) {
        this.lockedBy = lockedBy;
    }

    /**
     * Both timestamps are printed through the UTC serializer, so they use the same format as the
     * JSON output.
     */
    @Override
    public String toString() {
        return "SnowballStatus{" +
                "snowballIp='" + snowballIp + '\'' +
                ", snowballPort=" + snowballPort +
                ", snowballId='" + snowballId + '\'' +
                ", totalSpace=" + totalSpace +
                ", freeSpace=" + freeSpace +
                ", jobId='" + jobId + '\'' +
                ", snowballServerVersion='" + snowballServerVersion + '\'' +
                ", snowballServerBuild='" + snowballServerBuild + '\'' +
                ", snowballClientVersion='" + snowballClientVersion + '\'' +
                ", snowballRoundTripLatencyInMillis=" + snowballRoundTripLatencyInMillis +
                ", snowballRequestTime=" + DateTimeSerializer.UTC_SERIALIZER.toString(statusTime) +
                ", snowballLastResponseTime=" + DateTimeSerializer.UTC_SERIALIZER.toString(statusTimeReceive) +
                ", jobState='" + jobState + '\'' +
                ", lockedBy=" + lockedBy +
                '}';
    }

}
