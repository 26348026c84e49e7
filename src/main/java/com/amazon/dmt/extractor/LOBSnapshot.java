/*
 * JAXB form of the lobsnapshot XML document that records LOB extraction progress: whether it has
 * finished, how many LOBs, rows and bytes were handled, the output location, the last row's key
 * values, the folder path per LOB column and a list of file names. Fields are bound directly, and
 * the two maps are written through adapters that turn them into lists of elements. Fresh instances
 * start unfinished with empty ordered collections.
 */
package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "lobsnapshot")
class LOBSnapshot {

    @XmlAttribute(name = "finished", required = true)
    private boolean finished;

    @XmlAttribute(name = "lob-count")
    private long lobCount;

    @XmlAttribute(name = "row-number")
    private long rowNumber;

    @XmlAttribute(name = "fetched-bytes")
    private long fetchedBytes;

    @XmlElement(name = "location", required = true)
    private String location;


    /**
     * Key column name to value; LinkedHashMap keeps the column order in the XML.
     */
    @XmlElement(name = "keys")
    @XmlJavaTypeAdapter(LOBSnapshotKeysAdapter.class)
    private Map<String, String> keys;

    @XmlElement(name = "columns", required = true)
    @XmlJavaTypeAdapter(LOBSnapshotColumnAdapter.class)
    private Map<Integer, LOBSnapshotColumn> columns;

    @XmlElementWrapper(name = "files", required = true)
    @XmlElement(name = "file", required = true)
    private List<String> files;


    /**
     * No-argument constructor used by JAXB when reading; the collections are created here so a new
     * snapshot can be filled at once.
     */
    LOBSnapshot() {
        this.finished = false;
        this.keys = new LinkedHashMap<>();
        this.columns = new LinkedHashMap<>();
        this.files = new ArrayList<>();
    }

    LOBSnapshot(String location) {
        this();
        this.location = location;
    }


    /**
     * finished appears only when true, and location, fetched bytes, columns and files are left
     * out; e.g. LOBSnapshot{Lob count=5,rn=12,keys=[ID=7]}.
     */
    @Override
    public String toString() {
        return String.join("",
                "LOBSnapshot{",
                !finished ? "" : String.join("", "finished=", Boolean.toString(finished), ","),
                "Lob count=", Long.toString(lobCount),
                ",rn=", Long.toString(rowNumber),
                ",keys=[",
                keys.entrySet().stream()
                        .map(entry -> String.join("=", entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining(",")),
                "]}");
    }

    boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    long getLobCount() {
        return lobCount;
    }

    void setLobCount(long lobCount) {
        this.lobCount = lobCount;
    }

    long getRowNumber() {
        return rowNumber;
    }

    void setRowNumber(long rowNumber) {
        this.rowNumber = rowNumber;
    }

    long getFetchedBytes() {
        return fetchedBytes;
    }

    void setFetchedBytes(long fetchedBytes) {
        this.fetchedBytes = fetchedBytes;
    }

    String getLocation() {
        return location;
    }

    /**
     * Returns the live map, so callers change the snapshot through it; the same holds for the
     * column map and file list below.
     */
    Map<String, String> getKeys() {
        return keys;
    }

    Map<Integer, LOBSnapshotColumn> getColumns() {
        return columns;
    }

    List<String> getFiles() {
        return files;
    }
}
