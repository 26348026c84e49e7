/*
 * Turns the agent's StoreObj into a StoreObjIntermediary of plain data and context objects, saves
 * that as JSON with its secrets encrypted, and rebuilds a StoreObj from the file on load. A save
 * runs getSnapshot and then storeSnapshot. load decrypts the secrets, maps stored task and
 * sub-task contexts back onto their tasks by id, and picks the agent state from the decryption
 * outcome and the lease file. getTaskContext/getSubTaskContext and getTaskInfo/getSubTaskInfo are
 * mirror pairs that must carry the same fields for a save and a load to round-trip.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.SubTaskInfo;
import com.amazon.dmt.common.SubTaskUnitInfo;
import com.amazon.dmt.common.TaskInfo;
import com.amazon.dmt.common.enums.ExtractorState;
import com.amazon.dmt.extractor.SubTask;
import com.amazon.dmt.extractor.SubTaskUnit;
import com.amazon.dmt.extractor.Task;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.extractor.ssl.KeyStore;
import com.amazon.dmt.extractor.ssl.TrustStore;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.FileUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Keeps the agent's StoreObj as one JSON file in the storage folder. The passwords and secret keys
 * in it (the tasks' credentials, the SSL store passwords) are written encrypted with the seed.dat
 * key of the private folder. A save writes a new file beside the old one and then moves it over,
 * so a save broken off half-way leaves the previous file whole; dirtyRecovery settles what such a
 * save left behind.
 */
class PlainCache implements PersistentStorage {

    /**
     * The saved state; exists and load look only at this file.
     */
    private static final String STORAGE_FILE = "storage.json";
    /**
     * Written first by every save and moved over storage.json once complete; dirtyRecovery looks
     * for it after a broken save.
     */
    private static final String NEW_STORAGE_FILE = "storage.json.new";
    /**
     * Read only by isLeaseExpired; its leased.till property holds a UTC time in LEASE_FORMATTER's
     * pattern.
     */
    private static final String LEASE_FILE = "storage.lck";
    /**
     * Passed as the first argument of every encryptData and decryptData call here, so reading
     * secrets needs the same value that wrote them.
     */
    private static final String SECRET_PHRASE = "storage@";
    /**
     * The pattern has no zone, so withZone makes parsed lease times UTC.
     */
    private static final DateTimeFormatter LEASE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Path storeFolder;
    private final Path seedDatFolder;
    /**
     * Shared by every read and write of this instance.
     */
    private final ObjectMapper mapper = DmtObjectMapper.createDefaultMapper();

    @FunctionalInterface
    private interface Crypt {
        String apply(String value) throws Exception;
    }

    PlainCache(Path storeFolder, Path seedDatFolder) {
        this.storeFolder = storeFolder;
        this.seedDatFolder = seedDatFolder;
    }

    @Override
    public boolean exists() {
        // Only the main file counts; a leftover storage.json.new alone does not make the storage
        // exist.
        return Files.isRegularFile(storeFolder.resolve(STORAGE_FILE));
    }

    @Override
    public void store(StoreObj storeObj) throws DmtExtractorException {
        // Takes and writes the snapshot in one go on the caller's thread.
        storeSnapshot(getSnapshot(storeObj));
    }

    /**
     * A new file left by a broken save is taken when it is complete JSON (only the move was
     * missed) and deleted otherwise.
     */
    void dirtyRecovery() {
        Path newFile = storeFolder.resolve(NEW_STORAGE_FILE);
        if (!Files.exists(newFile)) {
            return;
        }
        // The outer try catches failures of the delete and the move, which are logged, so recovery
        // never throws to its caller.
        try {
            try {
                // Parsing is the completeness test: readTree fails on truncated JSON, and the null
                // or missing-node check covers a file with no content.
                JsonNode tree = mapper.readTree(newFile.toFile());
                if (tree == null || tree.isMissingNode()) {
                    throw new IllegalStateException("The storage file is empty.");
                }
            } catch (Exception e) {
                Log.writeWarning("The storage file %s is incomplete and is deleted.", newFile);
                Files.delete(newFile);
                return;
            }
            // REPLACE_EXISTING because the old storage.json is still in place when only the move
            // was missed.
            Files.move(newFile, storeFolder.resolve(STORAGE_FILE), StandardCopyOption.REPLACE_EXISTING);
            Log.writeWarning("The storage is recovered from %s.", newFile);
        } catch (Exception e) {
            Log.writeError("The storage cannot be recovered.", e);
        }
    }

    @Override
    public void destroy() {
        // Deletes the whole storage folder, the lease file included.
        FileUtils.deleteFolder(storeFolder.toFile());
    }

    @Override
    public StoreObjIntermediary getSnapshot(StoreObj storeObj) {
        try {
            // Copies the agent's fields one by one into the plain data object that Jackson
            // serializes.
            StoreObjData data = new StoreObjData();
            data.setExtractorId(storeObj.getExtractorId());
            data.setExtractorName(storeObj.getExtractorName());
            data.setExtractorDescription(storeObj.getExtractorDescription());
            data.setExtractorLocation(storeObj.getExtractorLocation());
            data.setRegistrationUtcDate(storeObj.getRegistrationUtcDate());
            data.setVendor(storeObj.getVendor());
            data.setOutFileSize(storeObj.getOutFileSize());
            data.setStartFetchSize(storeObj.getStartFetchSize());

            // The task map's values are copied into a list once, so tasks and their contexts below
            // come out in the same order from the same entries.
            List<TaskInfo> taskInfos = new ArrayList<>(storeObj.getTaskStorage().values());
            data.setTasks(taskInfos.stream().map(TaskInfo::getTask).toArray(Task[]::new));

            StoreObjContext context = new StoreObjContext();
            context.setTaskContexts(taskInfos.stream().map(PlainCache::getTaskContext).toArray(TaskContext[]::new));
            context.setTotalActiveTime(storeObj.getTotalActiveTime());
            // Stamped with the snapshot time, not the time the file is written.
            context.setLastActiveTime(System.currentTimeMillis());
            // An SslContext is made only when a store exists, so an agent without stores leaves
            // ssl unset; each store's file path and password are taken when that store is present.
            if (storeObj.getTrustStore() != null || storeObj.getKeyStore() != null) {
                SslContext ssl = new SslContext();
                if (storeObj.getTrustStore() != null) {
                    ssl.setTrustStoreFile(storeObj.getTrustStore().getStoreFile().toString());
                    ssl.setTrustStorePassword(storeObj.getTrustStore().getPassword());
                }
                if (storeObj.getKeyStore() != null) {
                    ssl.setKeyStoreFile(storeObj.getKeyStore().getStoreFile().toString());
                    ssl.setKeyStorePassword(storeObj.getKeyStore().getPassword());
                }
                context.setSsl(ssl);
            }
            // Returned unencrypted; secrets are encrypted only in storeSnapshot's JSON tree.
            return new StoreObjIntermediary(data, context);
        } catch (Exception e) {
            // e.g. a task map changed while it was read; the keeper tries again
            Log.writeError("The storage snapshot cannot be taken.", e);
            return null;
        }
    }

    @Override
    public void storeSnapshot(StoreObjIntermediary storeObjIntermediary) throws DmtExtractorException {
        try {
            // Works on a JSON tree, so encrypting replaces values in the tree and leaves the
            // snapshot objects untouched.
            JsonNode tree = mapper.valueToTree(storeObjIntermediary);
            AESCryptographicService cryptographicService = AESCryptographicService.getInstance(seedDatFolder);
            // Every secret text field is replaced by its encrypted form before anything touches
            // the disk.
            cryptSecrets(tree, value -> cryptographicService.encryptData(SECRET_PHRASE, value));

            // Created on the first save; a no-op when the folder exists.
            Files.createDirectories(storeFolder);
            Path newFile = storeFolder.resolve(NEW_STORAGE_FILE);
            // Writing goes to the new file, so a failure here leaves storage.json as it was.
            mapper.writeValue(newFile.toFile(), tree);
            // ATOMIC_MOVE makes the replace all-or-nothing; where the file system cannot move
            // atomically the move throws and the new file stays for dirtyRecovery.
            Files.move(newFile, storeFolder.resolve(STORAGE_FILE), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Every failure, serialization and encryption included, comes back as one
            // DmtExtractorException naming the folder.
            throw new DmtExtractorException("The storage cannot be saved to " + storeFolder, e);
        }
    }

    /**
     * The agent comes back ACTIVE. It waits for recovery instead when the storage lease has run
     * out (the agent that held it stopped longer than a lease ago) or when the secrets cannot be
     * decrypted with this seed.dat key: the tasks' endpoints must then be given again.
     */
    @Override
    public StoreObj load() {
        StoreObjIntermediary intermediary;
        boolean secretsLost = false;
        try {
            // A missing or unreadable storage.json is caught below and makes load return null.
            JsonNode tree = mapper.readTree(storeFolder.resolve(STORAGE_FILE).toFile());
            AESCryptographicService cryptographicService = AESCryptographicService.getInstance(seedDatFolder);
            try {
                // requireNonNull turns a null decryption into an exception, so it is handled like
                // a failed one.
                cryptSecrets(tree, value -> Objects.requireNonNull(
                        cryptographicService.decryptData(SECRET_PHRASE, value)));
            } catch (Exception e) {
                Log.writeWarning("The secrets of the storage cannot be decrypted: %s", e.getMessage());
                // The second pass sets every secret to null, including those the first pass
                // already decrypted, so no mix of decrypted and encrypted values is kept.
                cryptSecrets(tree, value -> null);
                secretsLost = true;
            }
            // Jackson binds the tree, its secrets now plain or null, into the intermediary.
            intermediary = mapper.treeToValue(tree, StoreObjIntermediary.class);
        } catch (Exception e) {
            Log.writeError("The storage cannot be loaded from " + storeFolder, e);
            return null;
        }

        StoreObjData data = intermediary.getData();
        // A file without a context still loads, with an empty context and default values.
        StoreObjContext context = intermediary.getContext() != null ? intermediary.getContext() : new StoreObjContext();
        StoreObj storeObj = new StoreObj();
        storeObj.setExtractorId(data.getExtractorId());
        storeObj.setExtractorName(data.getExtractorName());
        storeObj.setExtractorDescription(data.getExtractorDescription());
        storeObj.setExtractorLocation(data.getExtractorLocation());
        storeObj.setRegistrationUtcDate(data.getRegistrationUtcDate());
        storeObj.setVendor(data.getVendor());
        storeObj.setOutFileSize(data.getOutFileSize());
        storeObj.setStartFetchSize(data.getStartFetchSize());
        // Left at the StoreObj default when the file holds no total.
        if (context.getTotalActiveTime() != null) {
            storeObj.setTotalActiveTime(context.getTotalActiveTime());
        }

        // Contexts are looked up by task id; without any, every task gets a null context and is
        // restored the way getTaskInfo handles that.
        Map<String, TaskContext> taskContexts = context.getTaskContexts() == null ? new LinkedHashMap<>()
                : Arrays.stream(context.getTaskContexts()).collect(Collectors.toMap(TaskContext::getTaskId, t -> t));
        // LinkedHashMap keeps the tasks in file order, which is the order they were saved in.
        Map<String, TaskInfo> taskStorage = new LinkedHashMap<>();
        if (data.getTasks() != null) {
            for (Task task : data.getTasks()) {
                taskStorage.put(task.getId(), getTaskInfo(task, taskContexts.get(task.getId())));
            }
        }
        storeObj.setTaskStorage(taskStorage);

        SslContext ssl = context.getSsl();
        // A store is rebuilt only when its file path was saved; its password is null when the
        // secrets could not be decrypted.
        if (ssl != null && ssl.getTrustStoreFile() != null) {
            storeObj.setTrustStore(TrustStore.getInstance(seedDatFolder, Paths.get(ssl.getTrustStoreFile()),
                    ssl.getTrustStorePassword()));
        }
        if (ssl != null && ssl.getKeyStoreFile() != null) {
            storeObj.setKeyStore(KeyStore.getInstance(seedDatFolder, Paths.get(ssl.getKeyStoreFile()),
                    ssl.getKeyStorePassword()));
        }

        // E.g. a lease that ended a minute ago gives WAITING_FOR_RECOVERY even with secrets
        // intact; no lease file and good secrets give ACTIVE.
        storeObj.setExtractorState(secretsLost || isLeaseExpired() ? ExtractorState.WAITING_FOR_RECOVERY
                : ExtractorState.ACTIVE);
        return storeObj;
    }

    private boolean isLeaseExpired() {
        Path leaseFile = storeFolder.resolve(LEASE_FILE);
        // No lease file counts as not expired.
        if (!Files.exists(leaseFile)) {
            return false;
        }
        Properties props = new Properties();
        try (InputStream inputStream = Files.newInputStream(leaseFile)) {
            props.load(inputStream);
            String leasedTill = props.getProperty("leased.till");
            // A missing leased.till also counts as not expired; otherwise now in UTC is compared
            // with the parsed time, e.g. a lease till 12:00:00 is expired from 12:00:01.
            return leasedTill != null
                    && ZonedDateTime.now(ZoneOffset.UTC).isAfter(ZonedDateTime.parse(leasedTill, LEASE_FORMATTER));
        } catch (Exception e) {
            // A read or parse failure is logged and counts as not expired, so a damaged lease file
            // never forces recovery.
            Log.writeError(e);
            return false;
        }
    }

    /**
     * Replaces every text value whose name marks a secret (password, ...Password, secretAccessKey).
     */
    private static void cryptSecrets(JsonNode node, Crypt crypt) throws Exception {
        // Walks the tree depth first, changing values in place through the fields iterator.
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String name = field.getKey();
                // E.g. password, keyStorePassword and secretAccessKey are secrets; passwordHint is
                // not, because the match is by whole name or by the Password suffix.
                boolean secret = "password".equals(name) || name.endsWith("Password") || "secretAccessKey".equals(name);
                // A secret name whose value is not text is searched instead, so an object named
                // password still has its own secret fields handled; null and numbers are left
                // alone.
                if (secret && field.getValue().isTextual()) {
                    String value = crypt.apply(field.getValue().asText());
                    // A null result from crypt writes JSON null, which load's clearing pass relies
                    // on.
                    field.setValue(value == null ? object.nullNode() : TextNode.valueOf(value));
                } else {
                    cryptSecrets(field.getValue(), crypt);
                }
            }
        } else if (node.isArray()) {
            // Array elements are walked too, so secrets inside the task array are reached.
            for (JsonNode element : node) {
                cryptSecrets(element, crypt);
            }
        }
    }

    /**
     * Reads the atomic stopping and deleting flags once, at snapshot time.
     */
    private static TaskContext getTaskContext(TaskInfo taskInfo) {
        TaskContext taskContext = new TaskContext();
        // Keyed by the task id, which load uses to match the context back to its task.
        taskContext.setTaskId(taskInfo.getTask().getId());
        taskContext.setState(taskInfo.getState());
        taskContext.setStopping(taskInfo.getStopping().get());
        taskContext.setDeleting(taskInfo.getDeleting().get());
        taskContext.setLogContext(taskInfo.getLogContext());
        taskContext.setSubTaskContexts(taskInfo.getSubTaskInfoList().stream()
                .map(PlainCache::getSubTaskContext).toArray(SubTaskContext[]::new));
        return taskContext;
    }

    /**
     * Must carry every field getSubTaskInfo reads back; a field added on only one side is lost on
     * the next save and load.
     */
    private static SubTaskContext getSubTaskContext(SubTaskInfo info) {
        SubTaskContext context = new SubTaskContext();
        context.setSubTaskId(info.getSubTask().getId());
        context.setState(info.getState());
        context.setInfoState(info.getInfoState());
        context.setErrorMessage(info.getErrorMessage());
        context.setCopyingFinalized(info.isCopyingFinalized());
        context.setS3BucketCleaned(info.isS3BucketCleaned());
        context.setLocalFolderCleaned(info.isLocalFolderCleaned());
        context.setExtractAttemptCount(info.getExtractAttemptCount());
        context.setExtractingProgress(info.getExtractingProgress());
        context.setLobExtractingInfo(info.getLOBExtractingInfo());
        context.setLobExtractingProgress(info.getLobExtractingProgress());
        // Units are packed by SubTaskUnitsContext.createInstance; getUnitsInfo unpacks them on
        // load.
        context.setUnitsContext(SubTaskUnitsContext.createInstance(info.getFilledUnitsInfo()));
        context.setExtractingLOBs(info.isExtractingLOBs());
        context.setLobExtractingAsynchronously(info.isLOBExtractingAsynchronously());
        context.setLobs(info.getLOBUploadingInfo());
        context.setLobCount(info.getLobCount());
        context.setTerminating(info.isTerminating());
        context.setStopping(info.isStopping());
        context.setDeleting(info.isDeleting());
        context.setTruncating(info.isTruncating());
        context.setSubTaskObject(info.getSubTaskObject());
        context.setExtractingPreviousRunTime(info.getExtractingPreviousRunTime());
        context.setExtractingStartTime(info.getExtractingStartTime());
        context.setExtractingFinishTime(info.getExtractingFinishTime());
        context.setUploadingPreviousRunTime(info.getUploadingPreviousRunTime());
        context.setUploadingStartTime(info.getUploadingStartTime());
        context.setUploadingFinishTime(info.getUploadingFinishTime());
        context.setCopyingPreviousRunTime(info.getCopyingPreviousRunTime());
        context.setCopyingStartTime(info.getCopyingStartTime());
        context.setCopyingFinishTime(info.getCopyingFinishTime());
        context.setFinalizingInfo(info.getFinalizingInfo());
        context.setStageTableDeleted(info.isStageTableDeleted());
        context.setTestTableDeleted(info.isTestTableDeleted());
        return context;
    }

    /**
     * A task without a stored context (older storage) comes back CREATED with CREATED sub-tasks.
     */
    private static TaskInfo getTaskInfo(Task task, TaskContext taskContext) {
        // Sub-task contexts are matched by sub-task id.
        Map<String, SubTaskContext> subTaskContexts = taskContext == null || taskContext.getSubTaskContexts() == null
                ? new LinkedHashMap<>()
                : Arrays.stream(taskContext.getSubTaskContexts())
                        .collect(Collectors.toMap(SubTaskContext::getSubTaskId, s -> s));
        List<SubTaskInfo> subTaskInfoList = new ArrayList<>();
        if (task.getSubTasks() != null) {
            for (SubTask subTask : task.getSubTasks()) {
                SubTaskContext context = subTaskContexts.get(subTask.getId());
                // With a task context, a sub-task that has none is left out; only a task with no
                // context at all gets CREATED sub-tasks.
                if (context != null) {
                    subTaskInfoList.add(getSubTaskInfo(subTask, context));
                } else if (taskContext == null) {
                    subTaskInfoList.add(new SubTaskInfo(subTask, com.amazon.dmt.common.enums.SubTaskState.CREATED));
                }
            }
        }
        if (taskContext == null) {
            return new TaskInfo(task, com.amazon.dmt.common.enums.TaskState.CREATED, subTaskInfoList);
        }
        // The restored stopping and deleting flags are set after construction.
        TaskInfo taskInfo = new TaskInfo(task, taskContext.getState(), subTaskInfoList, taskContext.getLogContext());
        taskInfo.setStopping(taskContext.isStopping());
        taskInfo.setDeleting(taskContext.isDeleting());
        return taskInfo;
    }

    private static SubTaskInfo getSubTaskInfo(SubTask subTask, SubTaskContext context) {
        // Nullable Boolean fields count as false when missing, and Long times as 0 through orZero.
        SubTaskInfo info = new SubTaskInfo(subTask, context.getState(), context.getErrorMessage(),
                context.getExtractingProgress(), getUnitsInfo(context.getUnitsContext()));
        info.setInfoState(context.getInfoState());
        info.setCopyingFinalized(Boolean.TRUE.equals(context.getCopyingFinalized()));
        info.setS3BucketCleaned(Boolean.TRUE.equals(context.getS3BucketCleaned()));
        info.setLocalFolderCleaned(Boolean.TRUE.equals(context.getLocalFolderCleaned()));
        // Optional values are set only when stored, so the constructor's defaults stay otherwise.
        if (context.getExtractAttemptCount() != null) {
            info.setExtractAttemptCount(context.getExtractAttemptCount());
        }
        if (context.getLobExtractingInfo() != null) {
            info.setLobExtractingInfo(context.getLobExtractingInfo());
        }
        info.setLobExtractingProgress(context.getLobExtractingProgress());
        info.setExtractingLOBs(context.isExtractingLOBs());
        info.setLOBExtractingAsynchronously(context.isLobExtractingAsynchronously());
        if (context.getLobs() != null) {
            info.setLOBUploadingInfo(context.getLobs());
        }
        info.setLobCount(context.getLobCount());
        info.setTerminating(Boolean.TRUE.equals(context.getTerminating()));
        info.setStopping(Boolean.TRUE.equals(context.getStopping()));
        info.setDeleting(Boolean.TRUE.equals(context.getDeleting()));
        info.setTruncating(Boolean.TRUE.equals(context.getTruncating()));
        info.setSubTaskObject(context.getSubTaskObject());
        info.setExtractingPreviousRunTime(orZero(context.getExtractingPreviousRunTime()));
        info.setExtractingStartTime(orZero(context.getExtractingStartTime()));
        info.setExtractingFinishTime(orZero(context.getExtractingFinishTime()));
        info.setUploadingPreviousRunTime(orZero(context.getUploadingPreviousRunTime()));
        info.setUploadingStartTime(orZero(context.getUploadingStartTime()));
        info.setUploadingFinishTime(orZero(context.getUploadingFinishTime()));
        info.setCopyingPreviousRunTime(orZero(context.getCopyingPreviousRunTime()));
        info.setCopyingStartTime(orZero(context.getCopyingStartTime()));
        info.setCopyingFinishTime(orZero(context.getCopyingFinishTime()));
        if (context.getFinalizingInfo() != null) {
            info.setFinalizingInfo(context.getFinalizingInfo());
        }
        info.setStageTableDeleted(Boolean.TRUE.equals(context.getStageTableDeleted()));
        info.setTestTableDeleted(Boolean.TRUE.equals(context.getTestTableDeleted()));
        return info;
    }

    /**
     * Rebuilds each unit from the shared root folder, the three shared folders and its own ones.
     */
    private static List<SubTaskUnitInfo> getUnitsInfo(SubTaskUnitsContext unitsContext) {
        List<SubTaskUnitInfo> unitsInfo = new ArrayList<>();
        // No units context or no unit list gives an empty list.
        if (unitsContext == null || unitsContext.getUnitsContext() == null) {
            return unitsInfo;
        }
        for (UnitContext unit : unitsContext.getUnitsContext()) {
            // Null entries in the stored unit list are skipped.
            if (unit == null) {
                continue;
            }
            String[] unitFolders = unit.getFolders() == null ? new String[0] : unit.getFolders();
            // Shared folders come first, then the unit's own: shared a, b, c and unit folder d
            // give a, b, c, d; the shared folder array must be present whenever there are units.
            String[] folders = new String[unitsContext.getFolders().length + unitFolders.length];
            System.arraycopy(unitsContext.getFolders(), 0, folders, 0, unitsContext.getFolders().length);
            System.arraycopy(unitFolders, 0, folders, unitsContext.getFolders().length, unitFolders.length);
            // Missing row and order-key bounds and row counts are filled by the obtain...OrDefault
            // accessors.
            SubTaskUnitInfo unitInfo = new SubTaskUnitInfo(new SubTaskUnit(unitsContext.getRootFolder(), folders,
                    unit.getFiles(), unit.obtainRowBeginOrDefault(), unit.obtainRowEndOrDefault(),
                    unit.obtainUnitRowCountOrDefault(), unitsContext.getCopyCommandHeader(),
                    unit.obtainOrderKeyBeginOrDefault(), unit.obtainOrderKeyEndOrDefault(), unit.getUnitId()));
            if (unit.getUploadingInfo() != null) {
                unitInfo.setUploadingInfo(unit.getUploadingInfo());
            }
            if (unit.getCopyingInfo() != null) {
                unitInfo.setCopyingInfo(unit.getCopyingInfo());
            }
            // A missing size of uploaded data falls back to the accessor's default.
            unitInfo.setSizeOfUploadedData(unit.obtainSizeOfUploadedDataOrDefault());
            unitInfo.setS3Cleaned(unit.isS3Cleaned());
            unitInfo.setLocalCleaned(unit.isLocalCleaned());
            unitsInfo.add(unitInfo);
        }
        return unitsInfo;
    }

    private static long orZero(Long value) {
        // Unboxes a stored time, with null as 0.
        return value == null ? 0 : value;
    }
}
