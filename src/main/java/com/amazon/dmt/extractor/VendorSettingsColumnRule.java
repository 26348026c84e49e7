/*
 * JAXB-bound rule for one extract mode, read from the attributes of a column-rule element: the del
 * and off flags, translation, character escaping, the change-0x00-to text and the LOB settings. An
 * attribute absent from the XML leaves the Java default of false, 0 or null.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
class VendorSettingsColumnRule {

    @XmlAttribute(name = "del")
    private boolean del;

    @XmlAttribute(name = "off")
    private boolean off;

    /**
     * Becomes the key in the VendorSettings column rules, so only one rule per mode survives
     * unmarshalling.
     */
    @XmlAttribute(name = "extract-mode")
    private int extractMode;

    @XmlAttribute(name = "translate")
    private String translate;

    @XmlAttribute(name = "escaping-characters")
    private boolean escapingCharacters;

    @XmlAttribute(name = "change-0x00-to")
    private String change0x00to;

    @XmlAttribute(name = "lob")
    private boolean lob;

    @XmlAttribute(name = "lob-file-extension")
    private String lobFileExtension;

    @XmlAttribute(name = "lob-exist")
    private String lobExist;

    VendorSettingsColumnRule() {
    }

    /**
     * Copies every field, so the list that marshal writes holds new objects rather than the ones
     * in the map.
     */
    VendorSettingsColumnRule(VendorSettingsColumnRule value) {
        this.del = value.del;
        this.off = value.off;
        this.extractMode = value.extractMode;
        this.translate = value.translate;
        this.escapingCharacters = value.escapingCharacters;
        this.change0x00to = value.change0x00to;

        this.lob = value.lob;
        this.lobFileExtension = value.lobFileExtension;
        this.lobExist = value.lobExist;
    }

    boolean isDel() {
        return del;
    }

    boolean isOff() {
        return off;
    }

    int getExtractMode() {
        return extractMode;
    }

    String getTranslate() {
        return translate;
    }

    boolean isEscapingCharacters() {
        return escapingCharacters;
    }

    String getChange0x00to() {
        return change0x00to;
    }

    boolean isLob() {
        return lob;
    }

    String getLobFileExtension() {
        return lobFileExtension;
    }

    String getLobExist() {
        return lobExist;
    }

}
