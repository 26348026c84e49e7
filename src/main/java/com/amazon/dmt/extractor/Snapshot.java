/*
 * JAXB-mapped record of one table snapshot. It holds whether the snapshot finished, how many rows
 * it has, the source name, ordering and filter used, where it is stored, and an optional recovery
 * point. Fields are bound directly: finished and row-count are XML attributes, and the rest are
 * child elements. The no-argument constructor is for JAXB. The four-argument constructor creates a
 * new snapshot that starts unfinished with zero rows.
 */
package com.amazon.dmt.extractor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "snapshot")
@XmlType(propOrder = {"finished", "rowCount", "orderBy", "fromName", "whereCondition", "location", "recoveryUnit"})
class Snapshot {
    @XmlAttribute(name = "finished", required = true)
    private boolean finished = false;

    @XmlAttribute(name = "row-count", required = true)
    private long rowCount = 0;

    @XmlElement(name = "from-name")
    private String fromName;

    @XmlElement(name = "order-by")
    private String orderBy;

    @XmlElement(name = "where-condition")
    private String whereCondition;

    @XmlElement(name = "location", required = true)
    private String location;

    // Written as a recovery-unit element only when set. It stays null until a recovery point is
    // stored.
    @XmlElement(name = "recovery-unit")
    private SnapshotRecoveryUnit recoveryUnit;

    Snapshot() {
    }

    Snapshot(String fromName, String orderBy, String whereCondition, String location) {
        this.fromName = fromName;
        this.orderBy = orderBy;
        this.whereCondition = whereCondition;
        this.location = location;
    }

    boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    long getRowCount() {
        return rowCount;
    }

    void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    String getOrderBy() {
        return orderBy;
    }

    String getFromName() {
        return fromName;
    }

    String getWhereCondition() {
        return whereCondition;
    }

    String getLocation() {
        return location;
    }

    SnapshotRecoveryUnit getRecoveryUnit() {
        return recoveryUnit;
    }

    void setRecoveryUnit(SnapshotRecoveryUnit recoveryUnit) {
        this.recoveryUnit = recoveryUnit;
    }

    // Builds a compact summary that leaves out null fields, leaves out finished when it is false,
    // and never includes location. Example: rowCount 10 and fromName "t" give
    // "Snapshot{rowCount=10,fromName=t}".
    @Override
    public String toString() {
        return String.join("", "Snapshot{",
                (!finished) ? "" : String.join("","finished=",Boolean.toString(finished),","),
                "rowCount=",Long.toString(rowCount),
                (fromName == null) ? "" : String.join("=",",fromName",fromName),
                (orderBy == null) ? "" : String.join("=",",orderBy",orderBy),
                (whereCondition == null) ? "" : String.join("=",",whereCondition",whereCondition),
                (recoveryUnit == null) ? "" : String.join("",",",recoveryUnit.toString()),
                "}");
    }
}
