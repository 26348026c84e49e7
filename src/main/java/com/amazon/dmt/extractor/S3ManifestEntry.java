/*
 * One manifest entry, with an object url and a mandatory flag as required XML attributes; the
 * no-argument constructor lets JAXB create instances.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAttribute;

class S3ManifestEntry {
    @XmlAttribute(name = "url", required = true)
    private String url;   //file S3.bucket1/folder/sub/filename.extension
    @XmlAttribute(name = "mandatory", required = true)
    private boolean mandatory;

    S3ManifestEntry() {
    }

    S3ManifestEntry(String url, boolean mandatory) {
        this.url = url;
        this.mandatory = mandatory;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
