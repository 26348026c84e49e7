/*
 * Immutable bundle of what one extraction run needs: the SubTask being extracted, task id, slice
 * count and file size, target location, upload parameters, a progress object, feature flags and
 * row-processor settings. Table and partition details are not stored here; they are read from the
 * SubTask on each call. The compression method is read from the upload parameters' copy
 * parameters. toString gathers these into a multi-line description, and getPartitionDescription
 * reduces the SubTask's from-name or where condition to a short label.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.CompressMethod;

public class ExtractingRequest {

  private final String taskId;
  private final SubTask subTask;
  private final int sliceCount;
  private final long fileSize;
  private final TargetLocation targetLocation;
  private final UploadParameters uploadParameters;
  /**
   * The ExtractingProgress instance that is passed in is kept as is, so changes made through
   * getExtractingProgress are seen by whoever supplied it.
   */
  private final ExtractingProgress extractingProgress;
  private final boolean useExternalTable;
  private final boolean useSorting;
  private final boolean extractLOBs;
  private final String sourceTempSchemaName;
  private final String nullValueReplacement;
  private final int rowProcessorCount;
  private final int rowProcessorBufferSize;
  private final String queryComment;

  public ExtractingRequest(SubTask subTask,
                           TargetLocation targetLocation,
                           String taskId,
                           int sliceCount,
                           long fileSize,
                           UploadParameters uploadParameters,
                           ExtractingProgress extractingProgress,
                           boolean useExternalTable,
                           boolean useSorting,
                           boolean extractLOBs,
                           String sourceTempSchemaName,
                           String nullValueReplacement,
                           int rowProcessorCount,
                           int rowProcessorBufferSize,
                           String queryComment) {

    // Every argument is stored as given, with no checks. A null subTask or uploadParameters is not
    // rejected here, but it makes the delegating getters and toString throw NullPointerException.
    this.taskId = taskId;
    this.subTask = subTask;
    this.sliceCount = sliceCount;
    this.fileSize = fileSize;
    this.targetLocation = targetLocation;
    this.extractingProgress = extractingProgress;
    this.uploadParameters = uploadParameters;
    this.useExternalTable = useExternalTable;
    this.useSorting = useSorting;
    this.extractLOBs = extractLOBs;
    this.sourceTempSchemaName = sourceTempSchemaName;
    this.nullValueReplacement = nullValueReplacement;
    this.rowProcessorCount = rowProcessorCount;
    this.rowProcessorBufferSize = rowProcessorBufferSize;
    this.queryComment = queryComment;
  }

  /**
   * This constructor is deprecated. It initializes the minimal necessary set of fields.
   */
  @Deprecated
  public ExtractingRequest(SubTask subTask,
                           TargetLocation targetLocation,
                           String taskId,
                           int fetchSize,
                           int sliceCount,
                           long fileSize,
                           CompressMethod compressMethod) {
    this.taskId = taskId;
    this.subTask = subTask;
    this.sliceCount = sliceCount;
    this.fileSize = fileSize;
    this.targetLocation = targetLocation;
    // The remaining fields get fixed defaults: a new progress object whose processed row count is
    // -1, upload parameters built by UploadParameters.getStub from the compression method, all
    // flags false, and empty strings for the temp schema, null replacement and query comment.
    extractingProgress = new ExtractingProgress();
    uploadParameters = UploadParameters.getStub(compressMethod);
    useExternalTable = false;
    useSorting = false;
    extractLOBs = false;
    sourceTempSchemaName = "";
		nullValueReplacement = "";
    // Three row processors, each with a buffer size of 500000.
    rowProcessorCount = 3;
    rowProcessorBufferSize = 50_0000;
    queryComment = "";
  }

  @Override
  public String toString() {
    // Every getter backed by SubTask and upload parameters is called here, so printing a request
    // needs a non-null subTask and uploadParameters. The progress object, null replacement,
    // row-processor settings, temp schema and query comment are left out.
    return "ExtractingRequest{" +
      "agentName=" + getAgentName() +
      ", taskId=" + taskId +
      ", subTaskId=" + getSubTaskId() +
      ", sourceDBName=" + getSourceDBName() +
      ", sourceSchemaName=" + getSourceSchemaName() +
      ", sourceTableName=" + getSourceTableName() +
      ", targetSchemaName=" + getTargetSchemaName() +
      ", targetTableName=" + getTargetTableName() +
      ", fromName=" + getFromName() +
      ", whereCondition=" + getWhereCondition() +
      ", orderBy=" + getOrderBy() +
      ", sliceCount=" + sliceCount +
      ", fileSize=" + fileSize +
      ", compressMethod=" + getCompressMethod() +
      ", useExternalTable=" + isUseExternalTable() +
      ", useSorting=" + isUseSorting() +
      ", extractLOBs=" + isExtractLOBs() +
      ",\n" + targetLocation +
      ",\n" + uploadParameters +
      "\n}";
  }

  public SubTask getSubTask() {
    return subTask;
  }

  /**
   * This getter, and each one below that calls subTask, reads the value from the SubTask on every
   * call instead of caching it.
   */
  public String getAgentName() {
    return subTask.getAgentName();
  }

  public String getTaskId() {
    return taskId;
  }

  public String getSubTaskId() {
    return subTask.getId();
  }

  String getSourceDBName() {
    return subTask.getSourceDbName();
  }

  String getSourceSchemaName() {
    return subTask.getSourceSchemaName();
  }

  String getNullValueReplacement() {
    return nullValueReplacement;
  }

  String getSourceTempSchemaName() {
    return sourceTempSchemaName;
  }

  String getSourceTableName() {
    return subTask.getSourceTableName();
  }

  String getTargetSchemaName() {
    return subTask.getTargetSchemaName();
  }

  String getTargetTableName() {
    return subTask.getTargetTableName();
  }

  String getFromName() {
    return subTask.getFromName();
  }

  String getWhereCondition() {
    return subTask.getWhereCondition();
  }

  String getOrderBy() {
    return subTask.getOrderBy();
  }

  public int getSliceCount() {
    return sliceCount;
  }

  public long getFileSize() {
    return fileSize;
  }

  /**
   * This is a two-step lookup, so both uploadParameters and its copy parameters must be non-null.
   */
  public CompressMethod getCompressMethod() {
    return uploadParameters.getCopyParameters().getCompressMethod();
  }

  public TargetLocation getTargetLocation() {
    return targetLocation;
  }

  public UploadParameters getUploadParameters() {
    return uploadParameters;
  }

  ExtractingProgress getExtractingProgress() {
    return extractingProgress;
  }

  public boolean isUseSorting() {
    return useSorting;
  }

  public boolean isUseExternalTable() {
    return useExternalTable;
  }

  public boolean isExtractLOBs() {
    return extractLOBs;
  }

  public int getRowProcessorCount() {
    return rowProcessorCount;
  }

  public int getRowProcessorBufferSize() {
    return rowProcessorBufferSize;
  }

  String getQueryComment() {
    return queryComment;
  }

  /**
   *  Returns {fromName} or {whereCondition} or an empty string if both are not set or empty.
   *
   * @return partition description
   */
  String getPartitionDescription() {
    // hasFromName is true when the from-name is null or empty, and hasWhereCondition works the
    // same way, so the negations below mean "is set".
    boolean hasFromName = getFromName() == null || getFromName().isEmpty();
    boolean hasWhereCondition = getWhereCondition() == null || getWhereCondition().isEmpty();

    // The from-name is used when it is set, and otherwise the where condition is used. fromName
    // "P1" with where "x > 1" gives "{P1}", a null fromName with where "x > 1" gives "{x > 1}",
    // and when both are empty the result is "".
    return !hasFromName || !hasWhereCondition ? "{" + (hasFromName ? getWhereCondition() : getFromName()) + "}" : "";
  }
}
