/*
 * Collects the log files of one task under a root folder and packs them into a zip named after the
 * task id, timing the work and logging its start and end. The zip is built only if the root folder
 * exists and at least one matching log is found; otherwise, or after an IOException that is
 * logged, null is returned.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class LogPrepareTask {
    private static final String TASK_NAME = "Log prepare task";

    private final LogWrapper logWrapper;
    private final String rootFolder;
    private final String agentName;
    private final String taskId;


    public LogPrepareTask(LogWrapper logWrapper, String rootFolder, String agentName, String taskId) {
        this.logWrapper = logWrapper;
        this.rootFolder = rootFolder;
        this.agentName = agentName;
        this.taskId = taskId;
    }


    public Path createZipFile() {
        logWrapper.writeInfo("[%s]: The %s is start", taskId, TASK_NAME);
        long startTime = System.currentTimeMillis();
        Path result = null;
        Path rootPath = Paths.get(rootFolder);
        try {
            if(Files.exists(rootPath)) {
                List<Path> list = new ArrayList<>();
                // The whole absolute path is tested, so the task id may appear in a folder name as
                // well as in the file name.
                Predicate<Path> filter = file -> {
                    String absolutePath = file.toAbsolutePath().toString();
                    if(absolutePath.endsWith(".log")) {
                        return absolutePath.contains(taskId); //only logs of current taskId
                    }
                    else {
                        return false;
                    }
                };
                // Walks every depth below the root and keeps regular files only.
                Files.walk(rootPath) //Stream<Path>
                        .filter(candidate -> Files.isRegularFile(candidate))
                        .filter(filter)
                        .forEach(file -> list.add(file));
                if(!list.isEmpty()) {
                    result = FileUtils.createZipFile(rootPath, String.join("", taskId, ".zip"), agentName, list);
                }
            }
        } catch (IOException ex) {
            logWrapper.writeError(ex);
        }
        // Converts elapsed milliseconds to seconds; e.g. 1234 ms is logged as 1.234 sec. through
        // the third format argument.
        double seconds = ((double)(System.currentTimeMillis() - startTime)) / 1000.0;
        logWrapper.writeInfo("[%s]: The %s is finish (%3$.3f sec.)", taskId, TASK_NAME, seconds);
        return result;
    }
}
