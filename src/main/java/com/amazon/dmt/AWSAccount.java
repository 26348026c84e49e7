package com.amazon.dmt;

import com.amazon.dmt.extractor.Credentials;
import com.amazon.dmt.extractor.S3Endpoint;

/**
 * Represents a combination of account credential and region.
 */
public final class AWSAccount {

    private final Credentials awsCredentials;
    private final String region;

    /**
     * Constructs a new {@code AWSAccount} with his properties.
     *
     * @param awsCredentials AWS account credentials
     * @param region identifier of the region
     */
    public AWSAccount(final Credentials awsCredentials, final String region) {
        this.awsCredentials = awsCredentials;
        this.region = region;
    }

    /**
     * Constructs a new {@code AWSAccount} using the specified {@link S3Endpoint}.
     *
     * @param endpoint beaning object for initialization of {@link AWSAccount}
     */
    public AWSAccount(final S3Endpoint endpoint) {
        // Copies both fields from the endpoint; a null endpoint throws NullPointerException.
        this.awsCredentials = endpoint.getCredentials();
        this.region = endpoint.getRegion();
    }

    /**
     * @return the account credentials
     */
    public Credentials getAwsCredentials() {
        return this.awsCredentials;
    }

    /**
     * @return the region identifier
     */
    public String getRegion() {
        return this.region;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AWSAccount)) {
            return false;
        }

        final AWSAccount that = (AWSAccount) object;

        // Both credentials and region must match. Neither field may be null, because equals and
        // hashCode call methods on both.
        if (!this.getAwsCredentials().equals(that.getAwsCredentials())) {
            return false;
        }
        return this.getRegion().equals(that.getRegion());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal accounts hash alike.
        int result = this.getAwsCredentials().hashCode();
        result = 31 * result + this.getRegion().hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Embeds the credentials' own toString, so whatever that prints appears here too.
        return "AWSAccount{" + "awsCredentials=" + awsCredentials + ", region='" + region + '\'' + '}';
    }
}
