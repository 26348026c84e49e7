/*
 * Describes one data file written for a unit: its chunk number, an optional order-by key range and
 * row offset held as boxed Longs that may be null, and its row count. It has no root element, so
 * it is written only inside SnapshotUnit through SnapshotUnitEntryAdapter, whose Entry subclass
 * adds the file name attribute. SnapshotTools filters entries by chunk and adds up their row
 * counts.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * entry - it is meta information about data saved as a file on disk
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder={"chunk", "orderByKeyBegin", "orderByKeyFinish", "rowBegin", "rowCount"})
class SnapshotUnitEntry {
    // chunk
    @XmlAttribute(name = "chunk")
    private int chunk;

    // order-by key begin
    @XmlAttribute(name = "key-begin")
    private Long orderByKeyBegin;

    // order-by key finish
    @XmlAttribute(name = "key-finish")
    private Long orderByKeyFinish;

    // row offset
    @XmlAttribute(name = "row-begin")
    private Long rowBegin;

    // row count
    @XmlAttribute(name = "row-count")
    private long rowCount;

    /**
     * Constructors
     */
    SnapshotUnitEntry() {  }

    // SnapshotUnitEntryAdapter.Entry calls this to copy every field into its subclass before
    // setting the file name; the Long fields share references, which is harmless because Long is
    // immutable.
    protected SnapshotUnitEntry(final SnapshotUnitEntry value) {
        this.chunk = value.chunk;
        this.orderByKeyBegin = value.orderByKeyBegin;
        this.orderByKeyFinish = value.orderByKeyFinish;
        this.rowBegin = value.rowBegin;
        this.rowCount = value.rowCount;
    }

    /**
     * getters and setters
     */
    int getChunk() {
        // getListExcludeFilesInUnit keeps an entry only when this is at most the current chunk;
        // entries from higher chunks are dropped from the unit.
        return chunk;
    }

    void setChunk(int chunk) {
        this.chunk = chunk;
    }

    Long getOrderByKeyBegin() {
        return orderByKeyBegin;
    }

    void setOrderByKeyBegin(Long orderByKeyBegin) {
        this.orderByKeyBegin = orderByKeyBegin;
    }

    Long getOrderByKeyFinish() {
        return orderByKeyFinish;
    }

    void setOrderByKeyFinish(Long orderByKeyFinish) {
        this.orderByKeyFinish = orderByKeyFinish;
    }

    Long getRowBegin() {
        return rowBegin;
    }

    void setRowBegin(Long rowBegin) {
        this.rowBegin = rowBegin;
    }

    long getRowCount() {
        return rowCount;
    }

    void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public String toString() {
        // Null fields are skipped, so an entry with only chunk 3 and 10 rows prints
        // SnapshotUnitEntry{chunk=3,rowCount=10}.
        return String.join("",
                "SnapshotUnitEntry{",
                "chunk=", Integer.toString(chunk),
                orderByKeyBegin == null ? "" :  String.join("",",keyBegin=",  orderByKeyBegin.toString()),
                orderByKeyFinish == null ? "" :  String.join("",",keyFinish=",  orderByKeyFinish.toString()),
                rowBegin == null ? "" :  String.join("",",rowBegin=",  rowBegin.toString()),
                ",rowCount=",Long.toString(rowCount),
                "}"
        );
    }
}
