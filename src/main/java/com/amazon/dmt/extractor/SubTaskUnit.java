package com.amazon.dmt.extractor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Description task for uploading data to Amazon S3 Service.
 */
public class SubTaskUnit extends SubTaskFolders implements Serializable {
    /**
     * Changing this value makes SubTaskUnit instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4476026453081572517L;

    private String[] files;
    private int unitId;
    private long rowBegin;
    private long rowEnd;
    private long unitRowCount;
    private String copyCommandHeader;
    private long orderKeyBegin;
    private long orderKeyEnd;

    public SubTaskUnit() {
    }

    /**
     * @param rootFolder        root folder.
     * @param folders           array of full path of folders for data and manifest.
     * @param files             array of files.
     * @param rowBegin          row number start.
     * @param rowEnd            row number end if 0 then not limited.
     * @param unitRowCount      range of rows.
     * @param copyCommandHeader header with columns names.
     * @param orderKeyBegin     column value/type value for starting point of range
     * @param orderKeyEnd       column value/type value for ending point of range
     * @param unitId            unique number for naming files.
     */
    public SubTaskUnit(String rootFolder, String[] folders, String[] files, long rowBegin, long rowEnd,
                       long unitRowCount, String copyCommandHeader, long orderKeyBegin, long orderKeyEnd, int unitId) {
        super(rootFolder, folders);
        this.files = files;
        this.unitId = unitId;
        this.rowBegin = rowBegin;
        this.rowEnd = rowEnd;
        this.unitRowCount = unitRowCount;
        this.orderKeyBegin = orderKeyBegin;
        this.orderKeyEnd = orderKeyEnd;
        this.copyCommandHeader = copyCommandHeader;
    }

    /**
     * @return full path of unit of task.
     */
    @JsonIgnore
    public String getUnitFolder() {
        // Requires at least four entries in folders; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return getFolders()[3];
    }

    /**
     * @return array of file names
     */
    public String[] getFiles() {
        return files;
    }

    /**
     * @param files array of file names
     */
    public void setFiles(String[] files) {
        this.files = files;
    }

    /**
     * @return row number
     */
    public long getRowBegin() {
        return rowBegin;
    }

    /**
     * @param rowBegin row number
     */
    public void setRowBegin(long rowBegin) {
        this.rowBegin = rowBegin;
    }

    /**
     * @return row number
     */
    public long getRowEnd() {
        return rowEnd;
    }

    /**
     * @param rowEnd row number
     */
    public void setRowEnd(long rowEnd) {
        this.rowEnd = rowEnd;
    }

    /**
     * @return header with columns names.
     */
    public String getCopyCommandHeader() {
        return copyCommandHeader;
    }

    /**
     * @param copyCommandHeader header with columns names.
     */
    public void setCopyCommandHeader(String copyCommandHeader) {
        this.copyCommandHeader = copyCommandHeader;
    }

    /**
     * @return the value from key column
     */
    public long getOrderKeyBegin() {
        return orderKeyBegin;
    }

    /**
     * @param orderKeyBegin the value from key column
     */
    public void setOrderKeyBegin(long orderKeyBegin) {
        this.orderKeyBegin = orderKeyBegin;
    }

    /**
     * @return the value from key column
     */
    public long getOrderKeyEnd() {
        return orderKeyEnd;
    }

    /**
     * @param orderKeyEnd the value from key column
     */
    public void setOrderKeyEnd(long orderKeyEnd) {
        this.orderKeyEnd = orderKeyEnd;
    }

    /**
     * @return unique number for naming files of task.
     */
    public int getUnitId() {
        return unitId;
    }

    /**
     * @param unitId unique number for naming files of task.
     */
    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    /**
     * @return range of rows.
     */
    public long getUnitRowCount() {
        return unitRowCount;
    }

    /**
     * @param unitRowCount range of rows.
     */
    public void setUnitRowCount(long unitRowCount) {
        this.unitRowCount = unitRowCount;
    }

    /**
     * @return unique name for logs (identificator)
     */
    @JsonIgnore
    public String getUnitName() {
        // For example, subTaskId "t1" with unitId 3 gives "SubTaskUnit{subTaskId=t1,id=3}".
        // @JsonIgnore keeps this derived name out of JSON.
        return String.format("SubTaskUnit{subTaskId=%s,id=%d}", getSubTaskId(), getUnitId());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (!(object instanceof SubTaskUnit)) return false;

        SubTaskUnit that = (SubTaskUnit) object;

        // unitRowCount is not compared and is not in hashCode, so units that differ only there are
        // equal. Parent state is compared through rootFolder and folders, not through
        // super.equals.
        if (getUnitId() != that.getUnitId()) return false;
        if (getRowBegin() != that.getRowBegin()) return false;
        if (getRowEnd() != that.getRowEnd()) return false;
        if (getOrderKeyBegin() != that.getOrderKeyBegin()) return false;
        if (getOrderKeyEnd() != that.getOrderKeyEnd()) return false;
        if (getRootFolder() != null ? !getRootFolder().equals(that.getRootFolder()) : that.getRootFolder() != null)
            return false;
        if (!Arrays.equals(getFolders(), that.getFolders())) return false;
        if (!Arrays.equals(getFiles(), that.getFiles())) return false;
        return getCopyCommandHeader() != null ? getCopyCommandHeader().equals(that.getCopyCommandHeader()) : that.getCopyCommandHeader() == null;

    }

    @Override
    public int hashCode() {
        int result = getRootFolder() != null ? getRootFolder().hashCode() : 0;
        result = 31 * result + Arrays.hashCode(getFolders());
        result = 31 * result + Arrays.hashCode(getFiles());
        result = 31 * result + getUnitId();
        // Folds each long into an int by XOR of its high and low halves, matching Long.hashCode;
        // for example, 5 gives 5 and -1 gives 0.
        result = 31 * result + (int) (getRowBegin() ^ (getRowBegin() >>> 32));
        result = 31 * result + (int) (getRowEnd() ^ (getRowEnd() >>> 32));
        result = 31 * result + (getCopyCommandHeader() != null ? getCopyCommandHeader().hashCode() : 0);
        result = 31 * result + (int) (getOrderKeyBegin() ^ (getOrderKeyBegin() >>> 32));
        result = 31 * result + (int) (getOrderKeyEnd() ^ (getOrderKeyEnd() >>> 32));
        return result;
    }

    /**
     * @return string with concatenated fields
     */
    @Override
    public String toString() {
        return "SubTaskUnit{"
                + "unitId=" + unitId
                + ", rootFolder='" + getRootFolder() + '\''
                + ", folders=" + Arrays.toString(getFolders())
                + ", files=" + Arrays.toString(files)
                + ", rowBegin=" + rowBegin
                + ", rowEnd=" + rowEnd
                + ", unitRowCount=" + unitRowCount
                + ", copyCommandHeader='" + copyCommandHeader + '\''
                + ", orderKeyBegin=" + orderKeyBegin
                + ", orderKeyEnd=" + orderKeyEnd
                + '}';
    }
}
