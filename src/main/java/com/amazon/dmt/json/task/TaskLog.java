/*
 * Serializable value holding a log text together with the location type it belongs to. Equality
 * and hashing cover both fields and treat two null fields as equal, so instances can serve as set
 * members or map keys.
 */
package com.amazon.dmt.json.task;

import java.io.Serializable;

public class TaskLog implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 8777765595759586240L;

    private String locationType;
    private String logText;

    public TaskLog(String locationType,String logText){
        this.locationType = locationType;
        this.logText = logText;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getLogText() {
        return logText;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof TaskLog)) return false;

        TaskLog taskLog = (TaskLog) object;

        // Null-safe comparison: two null location types match, while a null against a non-null
        // never does.
        if (getLocationType() != null ? !getLocationType().equals(taskLog.getLocationType()) : taskLog.getLocationType() != null)
            return false;
        return getLogText() != null ? getLogText().equals(taskLog.getLogText()) : taskLog.getLogText() == null;
    }

    @Override
    public int hashCode() {
        // Each null field contributes 0, so a log with both fields null hashes to 0. Otherwise the
        // result is 31 times the location hash plus the text hash.
        int result = getLocationType() != null ? getLocationType().hashCode() : 0;
        result = 31 * result + (getLogText() != null ? getLogText().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TaskLog{" +
                "locationType='" + locationType + '\'' +
                ", logText='" + logText + '\'' +
                '}';
    }
}
