/*
 * Holds the details of a Snowball job: its id, name, endpoint URL and Credentials. Identity rests
 * on the job id alone, because equals and hashCode read no other field. Two objects with the same
 * id but different endpoints are therefore equal and take one slot in a HashSet or HashMap. The
 * copy constructor builds a new Credentials object, while the setter stores the reference it is
 * given.
 */
package com.amazon.dmt.extractor;

import java.util.Objects;

/**
 * Snowball entry
 */
public class Snowball {
    // Job ID
    private String jobId;

    // Job Name
    private String jobName;

    // Endpoint URL
    private String endpointUrl;

    // Credential
    private Credentials credentials;

    /**
     * Default constructor
     */
    public Snowball(){ }

    /**
     * Minimal constructor
     */
    public Snowball(final String jobId, final String jobName, final String endpointUrl, final Credentials credentials){
        this.jobId = jobId;
        this.jobName = jobName;
        this.endpointUrl = endpointUrl;
        this.credentials = credentials;
    }

    /**
     * Copy constructor
     */
    public Snowball(final Snowball snowball){
        this.jobId = snowball.jobId;
        this.jobName = snowball.jobName;
        this.endpointUrl = snowball.endpointUrl;

        // A null source stays null; otherwise a new Credentials is made from the source's, so the
        // copy does not share that object.
        if (snowball.credentials == null) {
            this.credentials = null;
        } else {
            this.credentials = new Credentials(snowball.credentials);
        }
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public boolean equals(final Object object) {
        // self check
        if (this == object) {
            return true;
        }

        // null and type check
        if (!(object instanceof Snowball)) {
            // instanceof also returns false for null, and it accepts subclass instances.
            return false;
        }

        // cast
        final Snowball snowball = (Snowball)object;

        // field comparison
        return Objects.equals(getJobId(), snowball.getJobId());
    }

    @Override
    public int hashCode() {
        // Hashes only jobId to match equals; a null jobId hashes to 0.
        return Objects.hashCode(getJobId());
    }

    @Override
    public String toString() {
        return "Snowball{" +
                "jobId='" + jobId + '\'' +
                ", jobName='" + jobName + '\'' +
                ", endpointUrl='" + endpointUrl + '\'' +
                ", credentials=" + credentials +
                '}';
    }
}
