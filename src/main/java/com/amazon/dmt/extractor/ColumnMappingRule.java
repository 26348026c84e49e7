/*
 * Holds one source-to-target pair of column names as a Serializable bean whose equality and hash
 * code both use the two names, so equal rules collapse into one in sets and map keys.
 */
package com.amazon.dmt.extractor;

import java.io.Serializable;
import java.util.Objects;

/**
 * Renames a source column (matched case-insensitively by its callers) to a target column.
 */
public class ColumnMappingRule implements Serializable {

    private static final long serialVersionUID = 5306117652094188147L;

    private String sourceName;
    private String targetName;

    public ColumnMappingRule() {
    }

    public ColumnMappingRule(String sourceName, String targetName) {
        this.sourceName = sourceName;
        this.targetName = targetName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ColumnMappingRule)) return false;

        ColumnMappingRule that = (ColumnMappingRule) object;

        // Names compare case-sensitively and a null matches only a null, so ("ID", "id") and
        // ("id", "id") are different rules even though callers match source names without regard
        // to case.
        return Objects.equals(sourceName, that.sourceName) && Objects.equals(targetName, that.targetName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceName, targetName);
    }

    @Override
    public String toString() {
        return "ColumnMappingRule{" +
                "sourceName='" + sourceName + '\'' +
                ", targetName='" + targetName + '\'' +
                '}';
    }
}
