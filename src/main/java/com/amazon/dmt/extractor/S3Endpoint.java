package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.EndpointType;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * This entity represents a S3 location and parameters of that location.
 */
@JsonPropertyOrder({"type", "hostname", "port", "credentials", "bucketName", "bucketFolder", "region",
                    "endpointUrl", "lobS3BucketName", "lobS3BucketFolder", "lobBucketFolder", "snowball"})
public class S3Endpoint extends Endpoint {
    private String bucketName;
    private String bucketFolder;
    private String region;
    private String endpointUrl;
    private String lobS3BucketName;
    private String lobS3BucketFolder;

    /**
     * @deprecated Use lobS3BucketFolder
     */
    @Deprecated
    private String lobBucketFolder;
    // May be null. The copy constructor, equals and hashCode allow that, but the Snowball factory
    // in S3LOBDeletingTask dereferences it.
    private Snowball snowball;

    // Both constructors set the type to S3, so every instance reports EndpointType.S3.
    public S3Endpoint() {
        this.setEndpointType(EndpointType.S3);
    }

    public S3Endpoint(final S3Endpoint endpoint) {
        super(endpoint);
        // Set again after super(endpoint), so the copy is S3 whatever type the base copy carried.
        this.setEndpointType(EndpointType.S3);
        this.bucketName = endpoint.bucketName;
        this.bucketFolder = endpoint.bucketFolder;
        this.lobS3BucketName = endpoint.lobS3BucketName;
        this.lobS3BucketFolder = endpoint.lobS3BucketFolder;
        this.lobBucketFolder = endpoint.lobBucketFolder;
        this.region = endpoint.region;
        this.endpointUrl = endpoint.endpointUrl;
        // Snowball is copied through its own copy constructor, so changes to the copy's Snowball
        // do not reach the source. The String fields are shared, since strings cannot change.
        if (endpoint.snowball != null) {
            this.snowball = new Snowball(endpoint.snowball);
        }
    }

    /**
     * Gets S3 bucket name.
     * @return S3 bucket name.
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * Sets S3 bucket name.
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * Gets S3 bucket folder.
     * @return S3 bucket folder.
     */
    public String getBucketFolder() {
        return bucketFolder;
    }

    /**
     * Sets S3 bucket folder.
     */
    public void setBucketFolder(String bucketFolder) {
        this.bucketFolder = bucketFolder;
    }

    /**
     * Gets AWS region name.
     * @return AWS region name.
     */
    public String getRegion() {
        return region;
    }

    /**
     * Sets AWS region name.
     * @param region AWS region name.
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Gets S3 endpoint.
     * @return S3 endpoint.
     */
    public String getEndpointUrl() {
        return endpointUrl;
    }

    /**
     * Sets S3 endpoint.
     * @param endpointUrl S3 endpoint.
     */
    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    /**
     * Gets the S3 bucket name where the LOBs are saved.
     * @return The S3 bucket name where the LOBs are saved.
     */
    public String getLobS3BucketName() {
        return lobS3BucketName;
    }

    /**
     * Sets the S3 bucket name where the LOBs are saved.
     * @param lobS3BucketName The S3 bucket name where the LOBs are saved.
     */
    public void setLobS3BucketName(String lobS3BucketName) {
        this.lobS3BucketName = lobS3BucketName;
    }

    /**
     * Gets the S3 folder name where the LOBs are saved.
     * @return The S3 folder name where the LOBs are saved.
     */
    public String getLobS3BucketFolder() {
        return lobS3BucketFolder;
    }

    /**
     * Sets the S3 folder name where the LOBs are saved.
     * @param lobS3BucketFolder The S3 folder name where the LOBs are saved.
     */
    public void setLobS3BucketFolder(String lobS3BucketFolder) {
        this.lobS3BucketFolder = lobS3BucketFolder;
    }

    /**
     * Gets the LOB bucketFolder where the LOBs are saved.
     * @return The LOB bucketFolder where the LOBs are saved.
     * @deprecated Use getLobS3BucketFolder
     */
    @Deprecated
    public String getLobBucketFolder() {
        return lobBucketFolder;
    }

    /**
     * Sets the LOB bucketFolder where the LOBs are saved.
     * @param lobBucketFolder The LOB bucketFolder where the LOBs are saved.
     * @deprecated Use setLobS3BucketFolder
     */
    @Deprecated
    public void setLobBucketFolder(String lobBucketFolder) {
        this.lobBucketFolder = lobBucketFolder;
    }

    public Snowball getSnowball()
    {
        return this.snowball;
    }

    public void setSnowball(final Snowball snowball)
    {
        this.snowball = snowball;
    }

    // Only fields declared in this class are compared. Two endpoints that differ only in inherited
    // fields, such as hostname, port or credentials, are equal.
    @Override
    public boolean equals(Object object)
    {
        if (this == object) {
            return true;
        }

        // instanceof rather than a class check lets subclass instances equal an S3Endpoint.
        if (!(object instanceof S3Endpoint)) {
            return false;
        }

        S3Endpoint that = (S3Endpoint) object;

        return Objects.equals(getBucketName(), that.getBucketName()) &&
               Objects.equals(getBucketFolder(), that.getBucketFolder()) &&
               Objects.equals(getRegion(), that.getRegion()) &&
               Objects.equals(getEndpointUrl(), that.getEndpointUrl()) &&
               Objects.equals(getLobS3BucketName(), that.getLobS3BucketName()) &&
               Objects.equals(getLobS3BucketFolder(), that.getLobS3BucketFolder()) &&
               Objects.equals(getLobBucketFolder(), that.getLobBucketFolder()) &&
               Objects.equals(getSnowball(), that.getSnowball());
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hash(getBucketName(), getBucketFolder(), getRegion(), getEndpointUrl(), getLobS3BucketName(),
                            getLobS3BucketFolder(), getLobBucketFolder(), getSnowball());
    }

    @Override
    public String toString() {
        // Prints only this class's fields. Inherited fields, credentials among them, are left out.
        return "S3Endpoint{" +
               "bucketName='" + bucketName + '\'' +
               ", bucketFolder='" + bucketFolder + '\'' +
               ", region='" + region + '\'' +
               ", endpointUrl='" + endpointUrl + '\'' +
               ", lobS3BucketName='" + lobS3BucketName + '\'' +
               ", lobS3BucketFolder='" + lobS3BucketFolder + '\'' +
               ", lobBucketFolder='" + lobBucketFolder + '\'' +
               ", snowball=" + snowball +
               '}';
    }
}
