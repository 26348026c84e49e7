/*
 * Marks whether a Certificate holds a public or a private certificate.
 */
package com.amazon.dmt.extractor;

public enum CertificateType {
    PUBLIC,
    PRIVATE
}
