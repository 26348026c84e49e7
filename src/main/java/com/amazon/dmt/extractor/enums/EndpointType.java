/*
 * Endpoint kinds, which JAXB reads and writes as their constant names.
 */
package com.amazon.dmt.extractor.enums;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum EndpointType {
    DB,FS,S3
}
