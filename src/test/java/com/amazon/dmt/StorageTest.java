/*
 * Exercises PlainCache, which stores a StoreObj as storage.json under a storage folder and loads
 * it back, using a private folder for the credentials. storeObjWithTask builds a stopped, stopping
 * task with two subtasks, of which only st1 belongs to agent1, and one SubTaskInfo with an attempt
 * count, so a reload can be checked field by field. Every test sets the task log path to the
 * temporary folder before using the cache. The cases are a full round trip, the fall-back to
 * WAITING_FOR_RECOVERY on another private folder or an ended lease, and dirtyRecovery's handling
 * of a leftover storage.json.new.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.SubTaskInfo;
import com.amazon.dmt.common.TaskInfo;
import com.amazon.dmt.common.enums.ExtractorState;
import com.amazon.dmt.common.enums.SubTaskState;
import com.amazon.dmt.common.enums.TaskState;
import com.amazon.dmt.extractor.DbEndpoint;
import com.amazon.dmt.extractor.S3Endpoint;
import com.amazon.dmt.extractor.Task;
import com.amazon.dmt.logs.CommonConst;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's storage (PlainCache) and the rules a reload rests on.
 */
class StorageTest {

    @TempDir
    Path dir;

    private StoreObj storeObjWithTask() throws Exception {
        // Modes arrive as one comma-separated string in reverse order; the reload expects the list
        // [EXTRACT, UPLOAD].
        Task task = DmtObjectMapper.createDefaultMapper().readValue("{\"id\":\"t1\",\"modes\":\"UPLOAD,EXTRACT\","
                + "\"endpoints\":{\"source\":{\"type\":\"DB\",\"engine\":\"Greenplum\",\"credentials\":{\"username\":\"u\","
                + "\"password\":\"db-secret\"}},\"target\":[{\"type\":\"S3\",\"bucketName\":\"b\",\"credentials\":"
                + "{\"accessKeyId\":\"k\",\"secretAccessKey\":\"s3-secret\"}}]},"
                + "\"subTasks\":[{\"id\":\"st1\",\"agentName\":\"agent1\"},{\"id\":\"st2\",\"agentName\":\"other\"}]}", Task.class);
        // Only the first subtask gets a SubTaskInfo, and its attempt count of 2 is checked after
        // the reload.
        SubTaskInfo subTaskInfo = new SubTaskInfo(task.getSubTasks()[0], SubTaskState.STOPPED);
        subTaskInfo.setExtractAttemptCount(2);
        TaskInfo taskInfo = new TaskInfo(task, TaskState.STOPPED, List.of(subTaskInfo));
        taskInfo.setStopping(true);
        StoreObj storeObj = new StoreObj();
        // agent1 matches st1's agentName and not st2's, which the assigned-subtask count of 1
        // relies on.
        storeObj.setExtractorName("agent1");
        storeObj.setExtractorId("a1");
        storeObj.getTaskStorage().put("t1", taskInfo);
        return storeObj;
    }

    @Test
    void tasksAndTheirStateSurviveAReloadWithSecretsEncrypted() throws Exception {
        CommonConst.setTaskLogPath(dir);
        PlainCache cache = new PlainCache(dir.resolve("storage"), dir.resolve("private"));
        cache.store(storeObjWithTask());
        String json = Files.readString(dir.resolve("storage/storage.json"));
        // Neither credential value may appear in the stored JSON text.
        assertFalse(json.contains("db-secret") || json.contains("s3-secret"), json);

        StoreObj loaded = cache.load();
        // No extractor state was set before storing, yet the load reports ACTIVE when the private
        // folder matches and no lease blocks it.
        assertEquals(ExtractorState.ACTIVE, loaded.getExtractorState());
        assertEquals("a1", loaded.getExtractorId());
        TaskInfo taskInfo = loaded.getTaskStorage().get("t1");
        assertEquals(TaskState.STOPPED, taskInfo.getState());
        assertTrue(taskInfo.getStopping().get());
        assertEquals("[EXTRACT, UPLOAD]", taskInfo.getTask().getModes().toString());
        assertEquals(1, taskInfo.getTask().getAssignedSubTasks("agent1").size());
        assertEquals("db-secret", taskInfo.getTask().getEndpoints().getSource().getCredentials().getPassword());
        assertEquals("s3-secret", ((S3Endpoint) taskInfo.getTask().getEndpoints().getTargets().get(0))
                .getCredentials().getSecretAccessKey());
        SubTaskInfo subTaskInfo = taskInfo.getSubTaskInfoList().get(0);
        assertEquals(SubTaskState.STOPPED, subTaskInfo.getState());
        assertEquals(2, subTaskInfo.getExtractAttemptCount());
    }

    @Test
    void anotherKeyOrAnExpiredLeaseWaitsForRecovery() throws Exception {
        CommonConst.setTaskLogPath(dir);
        new PlainCache(dir.resolve("storage"), dir.resolve("private")).store(storeObjWithTask());

        // With another private folder the load still succeeds: the state becomes
        // WAITING_FOR_RECOVERY and the password is null, but the endpoint keeps its DbEndpoint
        // type.
        StoreObj otherKey = new PlainCache(dir.resolve("storage"), dir.resolve("other-private")).load();
        assertEquals(ExtractorState.WAITING_FOR_RECOVERY, otherKey.getExtractorState());
        assertNull(otherKey.getTaskStorage().get("t1").getTask().getEndpoints().getSource().getCredentials().getPassword());
        assertTrue(otherKey.getTaskStorage().get("t1").getTask().getEndpoints().getSource() instanceof DbEndpoint);

        // The lock file is a properties file, hence the escaped colons. With the right private
        // folder, a lease end in the past gives WAITING_FOR_RECOVERY, while one far in the future
        // gives ACTIVE.
        Files.writeString(dir.resolve("storage/storage.lck"), "leased.by=h_1\nleased.till=2000-01-01 00\\:00\\:00\n");
        PlainCache cache = new PlainCache(dir.resolve("storage"), dir.resolve("private"));
        assertEquals(ExtractorState.WAITING_FOR_RECOVERY, cache.load().getExtractorState());
        Files.writeString(dir.resolve("storage/storage.lck"), "leased.by=h_1\nleased.till=2999-01-01 00\\:00\\:00\n");
        assertEquals(ExtractorState.ACTIVE, cache.load().getExtractorState());
    }

    @Test
    void dirtyRecoveryTakesACompleteNewFileAndDropsAHalfWrittenOne() throws Exception {
        CommonConst.setTaskLogPath(dir);
        Path storage = dir.resolve("storage");
        PlainCache cache = new PlainCache(storage, dir.resolve("private"));
        cache.store(storeObjWithTask());
        // Swapping a1 for a2 shows which file a later load read.
        String complete = Files.readString(storage.resolve("storage.json")).replace("\"a1\"", "\"a2\"");

        // Half a file is dropped and the existing storage.json stays, and so does an empty one.
        Files.writeString(storage.resolve("storage.json.new"), complete.substring(0, complete.length() / 2));
        cache.dirtyRecovery();
        assertFalse(Files.exists(storage.resolve("storage.json.new")));
        assertEquals("a1", cache.load().getExtractorId());
        Files.writeString(storage.resolve("storage.json.new"), "");
        cache.dirtyRecovery();
        assertEquals("a1", cache.load().getExtractorId());

        // With only storage.json.new left, exists reports false until dirtyRecovery promotes the
        // complete file.
        Files.delete(storage.resolve("storage.json"));
        Files.writeString(storage.resolve("storage.json.new"), complete);
        assertFalse(cache.exists());
        cache.dirtyRecovery();
        assertTrue(cache.exists());
        assertEquals("a2", cache.load().getExtractorId());
    }
}
