/*
 * Callback through which uploaders report an object's bucket, key and length.
 */
package com.amazon.dmt.extractor;

@FunctionalInterface
interface S3PrintToLog {

    void print(String string, String bucketName, String objectKey, long objectLength);
}
