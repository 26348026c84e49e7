/*
 * JAXB-bound entry of the column-mapping section, read from the data-type, translate and getter
 * attributes of one column-map element.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
class VendorSettingsColumnMap {

    @XmlAttribute(name = "data-type")
    private String dataType;

    @XmlAttribute(name = "translate")
    private String translate;

    @XmlAttribute(name = "getter")
    private ColumnGetterType columnGetterType;

    /**
     * JAXB needs this constructor to create instances before it fills the fields.
     */
    VendorSettingsColumnMap() {
    }

    /**
     * Field-by-field copy that the adapter uses when it writes the map back to XML.
     */
    VendorSettingsColumnMap(VendorSettingsColumnMap value) {
        this.dataType = value.dataType;
        this.translate = value.translate;
        this.columnGetterType = value.columnGetterType;
    }

    String getDataType() {
        return dataType;
    }

    String getTranslate() {
        return translate;
    }

    ColumnGetterType getColumnGetterType() {
        return columnGetterType;
    }
}
