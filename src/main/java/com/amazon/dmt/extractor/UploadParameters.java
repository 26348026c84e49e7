/*
 * Bundles an S3 endpoint, copy parameters and an access-control mode into an immutable value that
 * can only be built through static factories. The key-based and role-based factories differ only
 * in the mode they record. getStub fills an S3Endpoint and a nested Snowball from fixed literal
 * strings, then goes through the role-based factory. toString joins the mode name with the
 * endpoint's and the copy parameters' own text.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.CompressMethod;
import com.amazon.dmt.extractor.enums.EndpointType;

/**
 * This class contain copy account credential and S3 bucket information for uploading files to S3
 */
public final class UploadParameters {
    /**
     * Records which factory built the instance; its getter is package-private, so only code in
     * this package can read it.
     */
    enum AwsAccessControl {
        ROLE_BASED,
        KEY_BASED
    }

    private final AwsAccessControl awsAccessControl;
    private final S3Endpoint       s3Endpoint;
    private final CopyParameters   copyParameters;

    /**
     * Private so that every instance comes from a factory that picks the access mode. No argument
     * is checked, so a null endpoint or null copy parameters only surfaces later, for example as
     * an exception in toString.
     */
    private UploadParameters(AwsAccessControl awsAccessControl, S3Endpoint s3Endpoint, CopyParameters copyParameters) {
        this.awsAccessControl = awsAccessControl;
        this.s3Endpoint = s3Endpoint;
        this.copyParameters = copyParameters;
    }

    /**
     * Shortest overload of the chain: it supplies GZIP, the next overload wraps that in new
     * CopyParameters, and the last one builds the full stub.
     */
    public static UploadParameters getStub() {
        return getStub(CompressMethod.GZIP);
    }

    public static UploadParameters getStub(CompressMethod compressMethod) {
        return getStub(new CopyParameters(compressMethod));
    }

    public static UploadParameters getStub(CopyParameters copyParameters) {
        S3Endpoint s3Endpoint = new S3Endpoint();
        s3Endpoint.setEndpointType(EndpointType.S3);
        s3Endpoint.setEndpointUrl("");
        s3Endpoint.setRegion("US-WEST-2");
        s3Endpoint.setCredentials(new Credentials("CopyAccountID", "CopyRoleName"));
        s3Endpoint.setBucketName("BucketName");
        s3Endpoint.setBucketFolder("BucketFolder");
        s3Endpoint.setLobS3BucketName("LOBS3BucketName");
        s3Endpoint.setLobS3BucketFolder("LOBS3BucketFolder");
        s3Endpoint.setLobBucketFolder("@Deprecated");

        Snowball snowball = new Snowball();
        snowball.setJobId("jobId");
        snowball.setJobName("jobName");
        snowball.setEndpointUrl("snowballEndpointUrl");
        snowball.setCredentials(new Credentials("SnowballCopyAccountID", "SnowballCopyRoleName"));
        s3Endpoint.setSnowball(snowball);

        // Stubs are role-based whatever copy parameters are passed in.
        return getInstanceByRoleAccess(s3Endpoint, copyParameters);
    }

    public static UploadParameters getInstanceByKeyAccess(S3Endpoint s3Endpoint, CopyParameters copyParameters) {
        return new UploadParameters(AwsAccessControl.KEY_BASED, s3Endpoint, copyParameters);
    }

    public static UploadParameters getInstanceByRoleAccess(S3Endpoint s3Endpoint, CopyParameters copyParameters) {
        return new UploadParameters(AwsAccessControl.ROLE_BASED, s3Endpoint, copyParameters);
    }

    @Override
    public String toString() {
        return String.join("",
                            "UploadParameters{",

                            "awsAccessControl=", this.awsAccessControl.name(), "\n",

                            this.s3Endpoint.toString(), "\n", "\n",

                            this.copyParameters.toString(), "\n",
                          "}");
    }

    AwsAccessControl getAwsAccessControl() {
        return awsAccessControl;
    }

    public S3Endpoint getS3Endpoint() {
        return s3Endpoint;
    }

    public CopyParameters getCopyParameters() {
        return copyParameters;
    }
}
