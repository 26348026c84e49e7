/*
 * Immutable value holding a certificate's type, alias, file name and content, which Jackson
 * serializes in the order type, alias, filename, content.
 */
package com.amazon.dmt.extractor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "type", "alias", "filename",  "content"})
public class Certificate {

    private final CertificateType type;
    private final String alias;
    // Serialized under the key filename, not fileName.
    @JsonProperty("filename")
    private final String fileName;

    private final String content;

    // Leaves every field null.
    Certificate() {
        this(null, null, null, null);
    }

    Certificate(CertificateType type, String alias, String fileName, String content) {
        this.type = type;
        this.alias = alias;
        this.fileName = fileName;
        this.content = content;

    }

    // Copies the field references; all fields are final Strings or an enum, so nothing mutable is
    // shared.
    Certificate(Certificate value) {
        this.type = value.type;
        this.alias = value.alias;
        this.fileName = value.fileName;
        this.content = value.content;
    }


    public CertificateType getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }
}
