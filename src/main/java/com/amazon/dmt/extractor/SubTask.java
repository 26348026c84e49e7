package com.amazon.dmt.extractor;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Sub-tasks for upload of data to Amazon S3 Service.
 */
public class SubTask implements Serializable {
    /**
     * Changing this value makes SubTask instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 8753234419267221066L;

    private String id;
    private String agentName;
    private String sourceDbName;
    private String sourceSchemaName;
    private String sourceTableName;
    private String targetSchemaName;
    private String targetTableName;
    private String fromName;
    private String whereCondition;
    private String orderBy;
    /**
     * Stored and returned by reference, never copied. Changing the array's contents changes equals
     * and hashCode for this task, which matters if it is a hash key.
     */
    private ColumnMappingRule[] columnMappingRules;

    /**
     * Leaves every field null until the setters fill them.
     */
    public SubTask() {
    }

    /**
     * @param id                 unique name of task
     * @param agentName          unique name of agent.
     * @param sourceDbName       name of source database
     * @param sourceSchemaName   name of source schema
     * @param sourceTableName    name of source table
     * @param targetSchemaName   the target schema
     * @param targetTableName    the target table
     * @param fromName           the particular part of the source table to be loaded
     * @param whereCondition     the condition by which a part of the source table will be selected to be partitioned
     * @param orderBy            the column of the table to be used for sorting (non-unit tasks only)
     * @param columnMappingRules list of rules from optimizer to replace field names
     */
    public SubTask(String id, String agentName, String sourceDbName, String sourceSchemaName, String sourceTableName,
                   String targetSchemaName, String targetTableName, String fromName, String whereCondition,
                   String orderBy, ColumnMappingRule[] columnMappingRules) {
        this.id = id;
        this.agentName = agentName;
        this.sourceDbName = sourceDbName;
        this.sourceSchemaName = sourceSchemaName;
        this.sourceTableName = sourceTableName;
        this.targetSchemaName = targetSchemaName;
        this.targetTableName = targetTableName;
        this.fromName = fromName;
        this.whereCondition = whereCondition;
        this.orderBy = orderBy;
        this.columnMappingRules = columnMappingRules;
    }

    /**
     * @param id               unique name of subtask.
     * @param agentName        unique name of agent.
     * @param sourceDbName     name of source database
     * @param sourceSchemaName name of source schema.
     * @param sourceTableName  source table name.
     * @param whereCondition   the condition by which a part of the source table will be selected to be partitioned
     * @param orderBy          the column of the table to be used for sorting (non-unit tasks only)
     */
    public SubTask(String id, String agentName, String sourceDbName, String sourceSchemaName, String sourceTableName,
                   String targetSchemaName, String targetTableName, String fromName, String whereCondition,
                   String orderBy) {
        // Same as the full constructor but leaves columnMappingRules null. equals, hashCode and
        // toString all accept a null array.
        this.id = id;
        this.agentName = agentName;
        this.sourceDbName = sourceDbName;
        this.sourceSchemaName = sourceSchemaName;
        this.sourceTableName = sourceTableName;
        this.targetSchemaName = targetSchemaName;
        this.targetTableName = targetTableName;
        this.fromName = fromName;
        this.whereCondition = whereCondition;
        this.orderBy = orderBy;
    }

    /**
     * @return unique name of subtask
     */
    public String getId() {
        return id;
    }

    /**
     * @param id unique name of subtask
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return unique name of agent.
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * @param agentName unique name of agent.
     */
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    /**
     * @return name of source database
     */
    public String getSourceDbName() {
        return sourceDbName;
    }

    /**
     * @param sourceDbName name of source database
     */
    public void setSourceDbName(String sourceDbName) {
        this.sourceDbName = sourceDbName;
    }

    /**
     * @return name of source schema.
     */
    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    /**
     * @param sourceSchemaName name of source schema.
     */
    public void setSourceSchemaName(String sourceSchemaName) {
        this.sourceSchemaName = sourceSchemaName;
    }

    /**
     * @return source table name.
     */
    public String getSourceTableName() {
        return sourceTableName;
    }

    /**
     * @param sourceTableName source table name.
     */
    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    /**
     * @return the target schema name
     */
    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    /**
     * @param targetSchemaName the target schema name
     */
    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    /**
     * @return the target table name
     */
    public String getTargetTableName() {
        return targetTableName;
    }

    /**
     * @param targetTableName target table name
     */
    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    /**
     * @return the particular part of the source table to be loaded
     */
    public String getFromName() {
        return fromName;
    }

    /**
     * @param fromName the particular part of the source table to be loaded
     */
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * @return the condition by which a part of the source table will be selected to be partitioned
     */
    public String getWhereCondition() {
        return whereCondition;
    }

    /**
     * @param whereCondition the condition by which a part of the source table will be selected to be partitioned
     */
    public void setWhereCondition(String whereCondition) {
        this.whereCondition = whereCondition;
    }

    /**
     * @return the column of the table to be used for sorting (non-unit tasks only)
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * @param orderBy the column of the table to be used for sorting (non-unit tasks only)
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * @return list of rules from optimizer to replace field names
     */
    public ColumnMappingRule[] getColumnMappingRules() {
        return columnMappingRules;
    }

    /**
     * @param columnMappingRules list of rules from optimizer to replace field names
     */
    public void setColumnMappingRules(ColumnMappingRule[] columnMappingRules) {
        this.columnMappingRules = columnMappingRules;
    }

    /**
     * @return a subtask description
     */
    public String subTaskDescription() {
        // Despite their names, these flags are true when the value is null or empty.
        boolean hasFromName = fromName == null || fromName.isEmpty();
        boolean hasWhereCondition = whereCondition == null || whereCondition.isEmpty();

        // With schema "s" and table "t": if both fromName and whereCondition are empty, the result
        // is "s.t". If only whereCondition "id>5" is set, it is "s.t{id>5}". A non-empty fromName
        // "p1" gives "s.t{p1}" and takes precedence over whereCondition.
        return sourceSchemaName + "." + sourceTableName +
                (hasFromName && hasWhereCondition ? "" :
                        ("{" + (hasFromName ? whereCondition : fromName) + "}"));
    }

    /**
     * @return string with concatenated fields
     */
    @Override
    public String toString() {
        // Arrays.toString prints the rules one element at a time, or "null" when there are none.
        return "SubTask{"
                + "id='" + id + '\''
                + ", agentName='" + agentName + '\''
                + ", sourceDbName='" + sourceDbName + '\''
                + ", sourceSchemaName='" + sourceSchemaName + '\''
                + ", sourceTableName='" + sourceTableName + '\''
                + ", targetSchemaName='" + targetSchemaName + '\''
                + ", targetTableName='" + targetTableName + '\''
                + ", fromName='" + fromName + '\''
                + ", whereCondition='" + whereCondition + '\''
                + ", orderBy='" + orderBy + '\''
                + ", columnMappingRules=" + Arrays.toString(columnMappingRules)
                + '}';
    }

    /**
     * @param object the reference object with which to compare
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise
     */
    @Override
    public boolean equals(Object object) {
        // Compares all eleven fields, treating two nulls as equal and comparing rule arrays by
        // content. hashCode uses the same fields and must change whenever this does.
        if (this == object) return true;

        // instanceof lets a subclass instance compare equal to a SubTask that has the same field
        // values.
        if (!(object instanceof SubTask)) return false;

        SubTask subTask = (SubTask) object;

        if (getId() != null ? !getId().equals(subTask.getId()) : subTask.getId() != null)
            return false;
        if (getAgentName() != null ? !getAgentName().equals(subTask.getAgentName()) : subTask.getAgentName() != null)
            return false;
        if (getSourceDbName() != null ? !getSourceDbName().equals(subTask.getSourceDbName()) : subTask.getSourceDbName() != null)
            return false;
        if (getSourceSchemaName() != null ? !getSourceSchemaName().equals(subTask.getSourceSchemaName()) : subTask.getSourceSchemaName() != null)
            return false;
        if (getSourceTableName() != null ? !getSourceTableName().equals(subTask.getSourceTableName()) : subTask.getSourceTableName() != null)
            return false;
        if (getTargetSchemaName() != null ? !getTargetSchemaName().equals(subTask.getTargetSchemaName()) : subTask.getTargetSchemaName() != null)
            return false;
        if (getTargetTableName() != null ? !getTargetTableName().equals(subTask.getTargetTableName()) : subTask.getTargetTableName() != null)
            return false;
        if (getFromName() != null ? !getFromName().equals(subTask.getFromName()) : subTask.getFromName() != null)
            return false;
        if (getWhereCondition() != null ? !getWhereCondition().equals(subTask.getWhereCondition()) : subTask.getWhereCondition() != null)
            return false;
        if (getOrderBy() != null ? !getOrderBy().equals(subTask.getOrderBy()) : subTask.getOrderBy() != null)
            return false;
        return Arrays.equals(getColumnMappingRules(), subTask.getColumnMappingRules());
    }

    /**
     * @return a hash code value for this object. This method is supported for the benefit of hash tables
     * such as those provided by java.util.HashMap.
     */
    @Override
    public int hashCode() {
        // 31-multiplier fold over the same fields as equals, in the same order; a null field
        // contributes 0 and a null rule array hashes to 0.
        int result = getId() != null ? getId().hashCode() : 0;
        result = 31 * result + (getAgentName() != null ? getAgentName().hashCode() : 0);
        result = 31 * result + (getSourceDbName() != null ? getSourceDbName().hashCode() : 0);
        result = 31 * result + (getSourceSchemaName() != null ? getSourceSchemaName().hashCode() : 0);
        result = 31 * result + (getSourceTableName() != null ? getSourceTableName().hashCode() : 0);
        result = 31 * result + (getTargetSchemaName() != null ? getTargetSchemaName().hashCode() : 0);
        result = 31 * result + (getTargetTableName() != null ? getTargetTableName().hashCode() : 0);
        result = 31 * result + (getFromName() != null ? getFromName().hashCode() : 0);
        result = 31 * result + (getWhereCondition() != null ? getWhereCondition().hashCode() : 0);
        result = 31 * result + (getOrderBy() != null ? getOrderBy().hashCode() : 0);
        result = 31 * result + Arrays.hashCode(getColumnMappingRules());
        return result;
    }
}
