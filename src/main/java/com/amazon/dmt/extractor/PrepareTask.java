/*
 * Removes partial output of an earlier run of a subtask before it runs again. The constructor
 * builds file and snapshot helpers for both the CSV output folder and the LOB folders from one
 * ExtractingRequest. prepareData then cleans the LOB data and afterwards the CSV data. For each
 * LOB column, the cleanup clears the extraction folder and the files named in its resume list. For
 * CSV, it trims unit folders back to the recovery point stored in the snapshot, or wipes
 * everything when there is none.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Prepare the task for new execution.
 * <p>
 * Removing all partial data from previous run.
 */
public class PrepareTask {
  private final LogWrapper logWrapper;
  private final String messagePrefix;
  private final FilesTools filesTools;
  private final SnapshotTools snapshotTools;

  private final String lobMessagePrefix;
  private final FilesTools lobFilesTools;
  private final LOBSnapshotTools lobSnapshotTools;
  /**
   * Always set to true here, so resume.txt and its folders are removed on every preparation.
   */
  private final boolean deleteResumeFile;

  public PrepareTask(final LogWrapper logWrapper, final ExtractingRequest extractingRequest) {

    this.logWrapper = logWrapper;

    messagePrefix = String.format("[%s]: Preparing task %s ", extractingRequest.getTaskId(),
        extractingRequest.getSubTaskId());

    filesTools = new FilesTools(this.logWrapper, extractingRequest.getTargetLocation().getLocation(),
        extractingRequest.getAgentName(), extractingRequest.getTaskId(),
        extractingRequest.getSubTaskId());

    snapshotTools = new SnapshotTools(logWrapper, messagePrefix,
        filesTools.getOutFolder());

    lobMessagePrefix = String.format("[%s]: LOB preparing task %s ", extractingRequest.getTaskId(), extractingRequest.getSubTaskId());

    lobFilesTools = LOBUtils.createFilesTools(logWrapper, extractingRequest);
    lobSnapshotTools = new LOBSnapshotTools(logWrapper, messagePrefix, lobFilesTools);
    deleteResumeFile = true;
  }

  /**
   * LOB cleanup comes first; an IOException escaping it, such as one from loading the LOB
   * snapshot, skips the CSV cleanup entirely.
   */
  public void prepareData() throws IOException {
    prepareDataLOB();
    prepareDataCSV();
  }

  private void prepareDataLOB() throws IOException {
    logWrapper.writeInfo(lobMessagePrefix);
    LOBSnapshot lobSnapshot = lobSnapshotTools.load();

    // With no LOB snapshot there are no column folders to visit, so nothing is deleted.
    if (lobSnapshot != null) {
      // Errors are logged and swallowed per column, so one failing column does not stop the
      // cleanup of the rest.
      final Consumer<LOBSnapshotColumn> consumer = (lobSnapshotColumn) -> {
        try {
          final Path lobPath = lobFilesTools.getPathFile().resolve(lobSnapshotColumn.getPath());

          prepareDataLobExtract(lobPath);
          prepareDataLobResume(lobPath, deleteResumeFile);

        } catch (IOException ex) {
          logWrapper.writeError(ex);
        }
      };
      lobSnapshot
          .getColumns()
          .entrySet()
          .stream()
          .map(mapEntry -> mapEntry.getValue())
          .forEach(consumer);
    }
  }

  private void prepareDataLobExtract(final Path lobPath) throws IOException {
    final Path extractPath = lobPath.resolve("e"); // The extraction path
    if (Files.exists(extractPath)) { // If exists this path
      final List<Path> list = new ArrayList<Path>();
      // Files are gathered into a list before any deletion, so the tree is not changed while the
      // walk is still reading it.
      Files.walk(extractPath).filter(path -> Files.isRegularFile(path)).forEach(regularFile -> list.add(regularFile)); // Collect all the regular files
      for (final Path file : list) {  // Delete all the collected files
        Files.delete(file);
      }
      if (list.size() > 0) {
        FileUtils.deleteFolders(list.get(0), 1);
      } else {
        Files.delete(extractPath);
      }
    }
  }

  private void prepareDataLobResume(final Path lobPath, final boolean deleteResumeFile) throws IOException {
    final Path resumeFile = lobPath.resolve("a").resolve("resume.txt");
    if (Files.exists(resumeFile)) {  // If the resume.txt exists
      try (final BufferedReader bufferedReader = Files.newBufferedReader(resumeFile, StandardCharsets.UTF_8)) {
        String fileName;
        // Each line is a file name resolved against the column folder, not the "a" folder;
        // deleteIfExists tolerates names whose files are already gone.
        while ((fileName = bufferedReader.readLine()) != null) {  // Read all the names of the file in the resume.txt file
          final Path lobFile = lobPath.resolve(fileName);
          Files.deleteIfExists(lobFile);
        }
      }
      if (deleteResumeFile) {
        Files.delete(resumeFile);
        logWrapper.writeDebug("Deleted file '%s'", resumeFile.toAbsolutePath().toString());
      }
    }
    // Folder cleanup runs even when resume.txt did not exist.
    if (deleteResumeFile) {
      FileUtils.deleteFolders(resumeFile, 2);
    }
  }

  private void prepareDataCSV() throws IOException {
    logWrapper.writeInfo(messagePrefix);
    final Snapshot snapshot = snapshotTools.load(null, null, null);
    final SnapshotRecoveryUnit recoveryUnit = snapshot.getRecoveryUnit();

    if (recoveryUnit != null) {
      int unit = recoveryUnit.getUnit();

      final List<Path> deleteFiles = new LinkedList<>();
      final String unitFolder = ExtractorUtils.getUnitFolder(unit);
      Path pathUnit = filesTools.getPathFile(unitFolder);
      // Walks consecutive unit folders upward from the recovery unit until the first missing
      // number; e.g. recovery unit 3 with folders 3, 4 and 5 present cleans those three and stops
      // at 6.
      while (Files.exists(pathUnit)) {
        // Deleted all files not listed in the excludeFiles list, in the pathUnit folder
        final List<String> excludeFiles = snapshotTools.getListExcludeFilesInUnit(unit, recoveryUnit.getChunk());
        final List<Path> paths = FileUtils.deleteFilesFromFolder(pathUnit, excludeFiles);
        // A null result counts as nothing deleted.
        if (paths != null) {
          deleteFiles.addAll(paths);
        }

        pathUnit = filesTools.getPathFile(ExtractorUtils.getUnitFolder(++unit));
      }

      // One log message lists every deleted path on its own line, and only when something was
      // deleted.
      if (!deleteFiles.isEmpty()) {
        final StringBuilder strBuilder = new StringBuilder("Cleaning of directories and files {");
        final Consumer<Path> consumer = path -> strBuilder.append("\n").append(path);
        deleteFiles.stream().forEach(consumer);
        strBuilder.append("\n}");
        logWrapper.writeInfo(strBuilder.toString());
      }
    } else {
      // There isn't recovery unit, deleted all the units and dump folder
      filesTools.deleteDataFromFolders(null);
    }
  }
}
