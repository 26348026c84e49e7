/*
 * Declares how callers register for extraction events: a deprecated java.util.Observer hook, plus
 * Consumer delegates that receive SubTaskObject, SubTaskUnit, SubTaskLob and LOBExtractingTask
 * values.
 */
package com.amazon.dmt.extractor;

import java.util.Observer;
import java.util.function.Consumer;

public interface ExtractingTask {

  @Deprecated
  void addObserver(Observer observer);

  void setSubTaskObjectDelegate(Consumer<SubTaskObject> subTaskObjectDelegate);

  void setSubTaskUnitDelegate(Consumer<SubTaskUnit> subTaskUnitDelegate);

  void setSubTaskLobDelegate(Consumer<SubTaskLob> subTaskLobDelegate);

  void setLOBExtractingTaskDelegate(Consumer<LOBExtractingTask> lobExtractingTaskDelegate);
}
