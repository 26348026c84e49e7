/*
 * Holds the metadata for one snapshot unit, read and written by JAXB as a snapshot-unit element
 * with the attributes finished, unit, row-begin and row-count, plus an entries element. The
 * entries map is keyed by data file name and goes through SnapshotUnitEntryAdapter, which turns it
 * into a list for XML and back into a LinkedHashMap, so entry order is kept. SnapshotTools builds
 * a new unit from (unit, rowBegin) when loading returns null, sets rowCount to the sum of the
 * entry row counts, and marks the unit finished before handing it out for upload.
 */
package com.amazon.dmt.extractor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * meta information about snapshot unit
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "snapshot-unit")
@XmlType(propOrder={"finished", "unit", "rowBegin", "rowCount", "entries"})
class SnapshotUnit {
    // has snapshot finished -
    // it means that all rows about this unit was process
    // and were saved to files on a disk
    @XmlAttribute(name = "finished")
    private boolean finished;

    // unit
    @XmlAttribute(name = "unit")
    private int unit;

    // row offset
    @XmlAttribute(name = "row-begin")
    private long rowBegin;

    // row count for all entries
    @XmlAttribute(name = "row-count")
    private long rowCount;

    // key - file name of the entry
    @XmlElement(name = "entries", required = true)
    @XmlJavaTypeAdapter(SnapshotUnitEntryAdapter.class)
    private Map<String, SnapshotUnitEntry> entries = new LinkedHashMap<>();

    /**
     * Constructors
     */
    SnapshotUnit() {
        // No-argument constructor needed by JAXB, which then fills the fields from the XML
        // attributes and elements.
        finished = false;
    }

    // SnapshotTools calls this when nothing is loaded; its listing methods pass Long.MIN_VALUE as
    // rowBegin, and getListSnapshotUnit4Upload stops at a unit whose rowBegin is still that value.
    SnapshotUnit(final int unit, final long rowBegin) {
        finished = false;
        this.unit = unit;
        this.rowBegin = rowBegin;
    }

    /**
     * getters and setters
     */
    boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    int getUnit() {
        return unit;
    }

    long getRowBegin() {
        return rowBegin;
    }

    long getRowCount() {
        return rowCount;
    }

    // Nothing updates this when entries change; calculateSnapshotUnit sets it to the sum of the
    // entries, e.g. entries with 100 and 250 rows give 350.
    void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    // Returns the live map, so createSnapshotUnitEntry adds entries by putting into it directly.
    Map<String, SnapshotUnitEntry> getEntries() {
        return entries;
    }

    // getListExcludeFilesInUnit replaces the map with a LinkedHashMap that keeps only entries
    // whose chunk is at most the current chunk.
    void setEntries(Map<String, SnapshotUnitEntry> entries) {
        this.entries = entries;
    }

    @Override
    public String toString() {
        // finished is printed only when true, and chunks lists each entry's chunk in map order,
        // e.g. SnapshotUnit{unit=2,rowBegin=0,rowCount=350,chunks=[1,2]}.
        return String.join("",
                "SnapshotUnit{",
                !finished ? "" :  String.join("","finished=",  Boolean.toString(finished),","),
                "unit=", Integer.toString(unit),
                ",rowBegin=",Long.toString(rowBegin),
                ",rowCount=",Long.toString(rowCount),
                ",chunks=[", entries.entrySet().stream().map(entry -> Integer.toString(entry.getValue().getChunk())).collect(Collectors.joining(",")), "]"
                ,"}"
        );
    }
}
