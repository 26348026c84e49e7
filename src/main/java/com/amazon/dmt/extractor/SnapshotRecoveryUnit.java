/*
 * Recovery point held inside a snapshot, written as the unit, chunk, key-begin and row-begin
 * attributes of its recovery-unit element. Each field is 0 when not set.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"unit", "chunk", "keyBegin", "rowBegin"})
class SnapshotRecoveryUnit {
    @XmlAttribute(name = "unit")
    private int unit;

    @XmlAttribute(name = "chunk")
    private int chunk;

    @XmlAttribute(name = "key-begin")
    private long keyBegin;

    @XmlAttribute(name = "row-begin")
    private long rowBegin;

    int getUnit() {
        return unit;
    }

    void setUnit(int unit) {
        this.unit = unit;
    }

    int getChunk() {
        return chunk;
    }

    void setChunk(int chunk) {
        this.chunk = chunk;
    }

    long getKeyBegin() {
        return keyBegin;
    }

    void setKeyBegin(long keyBegin) {
        this.keyBegin = keyBegin;
    }

    long getRowBegin() {
        return rowBegin;
    }

    void setRowBegin(long rowBegin) {
        this.rowBegin = rowBegin;
    }

    @Override
    public String toString() {
        // Uses the short labels key and row for keyBegin and rowBegin. For example, unit 1, chunk
        // 2, key 100 and row 5 give "RecoveryUnit{unit=1,chunk=2,key=100,row=5}".
        return String.join("", "RecoveryUnit{",
                "unit=",Integer.toString(unit),
                ",chunk=",Integer.toString(chunk),
                ",key=",Long.toString(keyBegin),
                ",row=",Long.toString(rowBegin),
                "}");
    }
}
