/*
 * JAXB element for one LOB column in a snapshot, holding its folder path as the required path
 * attribute; the copy constructor lets the column adapter wrap a value in a subclass that adds the
 * index.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "lobsnapshot-column")
class LOBSnapshotColumn {

    @XmlAttribute(name = "path", required = true)
    private String path;


    LOBSnapshotColumn() {
    }

    LOBSnapshotColumn(LOBSnapshotColumn value) {
        this.path = value.path;
    }


    String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }
}
