/*
 * Coordinates the agent's migration pipeline as a singleton. It loads or creates the persisted
 * task storage, turns each stored task's subtasks into extracting tasks on a lazily created
 * Extractor, and chains their output into S3 (or Snowball) uploading tasks and Redshift copying,
 * finalizing, truncating and cleaning tasks. Tasks that call addObserver(this) report progress
 * back through update(), which records state on the SubTaskInfo, retries failures up to
 * TOTAL_ATTEMPTS and starts the next stage. Shared state is the storage keeper's task map, two
 * lookup caches keyed by subtask id, one Redshift pool per user and URL, and one controller
 * executor that runs the scheduled monitor, health, lease and Snowball jobs as well as deferred
 * work. init must run before any task work, and the storage keeper, set by loadStorage or
 * registerExtractor, must exist before methods that read the task map.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.ProcessingInfo;
import com.amazon.dmt.common.SubTaskInfo;
import com.amazon.dmt.common.SubTaskLobInfo;
import com.amazon.dmt.common.SubTaskUnitInfo;
import com.amazon.dmt.common.TaskInfo;
import com.amazon.dmt.common.enums.ExtractorState;
import com.amazon.dmt.common.enums.SubTaskState;
import com.amazon.dmt.common.enums.TaskState;
import com.amazon.dmt.enums.LogContextType;
import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.exception.DmtInvalidConfigException;
import com.amazon.dmt.extractor.CertificateType;
import com.amazon.dmt.extractor.CopyParameters;
import com.amazon.dmt.extractor.DbEndpoint;
import com.amazon.dmt.extractor.DeletingTask;
import com.amazon.dmt.extractor.Endpoint;
import com.amazon.dmt.extractor.Endpoints;
import com.amazon.dmt.extractor.ExtractingRequest;
import com.amazon.dmt.extractor.ExtractingTaskProducer;
import com.amazon.dmt.extractor.ExtractingTaskUnsorted;
import com.amazon.dmt.extractor.ExtractingTaskV2;
import com.amazon.dmt.extractor.Extractor;
import com.amazon.dmt.extractor.ExtractorDataSource;
import com.amazon.dmt.extractor.LOBDeletingTask;
import com.amazon.dmt.extractor.LOBExtractingTask;
import com.amazon.dmt.extractor.LogPrepareTask;
import com.amazon.dmt.extractor.MemoryBalancer;
import com.amazon.dmt.extractor.PrepareTask;
import com.amazon.dmt.extractor.ProcessingState;
import com.amazon.dmt.extractor.RedshiftCleaningTask;
import com.amazon.dmt.extractor.RedshiftCopyingTaskV2;
import com.amazon.dmt.extractor.RedshiftFinalizingTaskV2;
import com.amazon.dmt.extractor.RedshiftTruncatingTask;
import com.amazon.dmt.extractor.RedshiftUploader;
import com.amazon.dmt.extractor.S3Endpoint;
import com.amazon.dmt.extractor.S3LOBDeletingTask;
import com.amazon.dmt.extractor.S3LOBPrepareTask;
import com.amazon.dmt.extractor.S3LOBUploadingTask;
import com.amazon.dmt.extractor.S3ObjectDeletingTask;
import com.amazon.dmt.extractor.S3ObjectUploadingTask;
import com.amazon.dmt.extractor.S3UnitDeletingTask;
import com.amazon.dmt.extractor.S3UnitUploadingTask;
import com.amazon.dmt.extractor.S3Uploader;
import com.amazon.dmt.extractor.S3UploadingTaskV2;
import com.amazon.dmt.extractor.ScheduledTask;
import com.amazon.dmt.extractor.SnowballTools;
import com.amazon.dmt.extractor.SubTask;
import com.amazon.dmt.extractor.SubTaskFolders;
import com.amazon.dmt.extractor.SubTaskLob;
import com.amazon.dmt.extractor.SubTaskObject;
import com.amazon.dmt.extractor.SubTaskProperty;
import com.amazon.dmt.extractor.SubTaskUnit;
import com.amazon.dmt.extractor.TargetLocation;
import com.amazon.dmt.extractor.Task;
import com.amazon.dmt.extractor.UploadParameters;
import com.amazon.dmt.extractor.ValidationResult;
import com.amazon.dmt.extractor.Validator;
import com.amazon.dmt.extractor.enums.DbEngineType;
import com.amazon.dmt.extractor.enums.EndpointType;
import com.amazon.dmt.extractor.enums.Mode;
import com.amazon.dmt.extractor.enums.TaskSortingType;
import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.extractor.exceptions.DmtRecoverableException;
import com.amazon.dmt.extractor.ssl.KeyStore;
import com.amazon.dmt.extractor.ssl.TrustStore;
import com.amazon.dmt.json.extractor.TaskEndpoint;
import com.amazon.dmt.json.extractor.TaskEndpoints;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.logs.LogContext;
import com.amazon.dmt.logs.LogService;
import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.FileUtils;
import com.amazon.dmt.tools.MemoryInformer;
import com.amazon.dmt.utils.ManifestUtils;
import com.amazonaws.services.snowball.model.JobState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * Reached only through getInstance. The private constructor and the eager INSTANCE field give one
 * controller per class loader, so every caller shares the same executor, uploaders, pools and
 * caches. Implementing Observer lets each task that registers this controller report its state
 * changes to update().
 */
final class DmtResourceController implements Observer {

    public static final String APP_VERSION = "0.1.9";
    /**
     * Upper bound used in update() for extracting, S3 unit uploading, Redshift copying and
     * finalizing: a failed task is re-queued only while the attempt counter in its ProcessingInfo
     * is below 10.
     */
    private static final int TOTAL_ATTEMPTS = 10;
    /**
     * 30 * 1000 = 30000, passed as the timeout argument whenever update() re-queues a failed or
     * postponed task on the extractor, the S3 uploader or the Redshift uploader.
     */
    private static final int RERUN_TIMEOUT = 30 * 1000;

	private static final int CONTROLLER_THREAD_POOL_SIZE = 10;
	private static final DmtResourceController INSTANCE = new DmtResourceController();
	
	/**
	 * Ten threads shared by the scheduled monitor, health-check, lease and Snowball jobs and by
	 * all deferred work submitted here (deletion, validation, restarts, recovery, statistics
	 * markers). A job that sleeps while polling, such as the wait in deleteTask, holds one of
	 * these threads for as long as it waits.
	 */
	private final BaseDmtExecutor executor = new BaseDmtExecutor("Controller", CONTROLLER_THREAD_POOL_SIZE);
	/**
	 * Owns the persisted StoreObj with the task map. It is null until loadStorage or
	 * registerExtractor sets it and again after unRegisterExtractor, so methods that dereference
	 * it directly need a registered agent.
	 */
	private ExtractorInfoKeeper extractorHolder;
	/**
	 * Built on the first runExtracting call from that task's source endpoint and reused for later
	 * tasks; stopExtractor closes it and sets it back to null so the next run builds a fresh one.
	 */
	private Extractor extractor = null;
	private S3Uploader s3Uploader = null;
	private RedshiftUploader redshiftUploader = null;
    /**
     * Redshift connection pools keyed by "username@jdbc-url", filled by getRedshiftDataSource and
     * closed only in shutdown.
     */
    private Map<String,DataSource> redshiftServers = new ConcurrentHashMap<>();

    /**
     * Caches filled lazily by getTaskInfoBySubTaskId and getSubTaskInfo, so update(), which learns
     * only a subtask id from the event, avoids scanning the whole task storage on each
     * notification. Once cached, an entry stays for the controller's lifetime, because nothing in
     * this class removes it.
     */
    private Map<String, TaskInfo> tasksBySubTaskId = new ConcurrentHashMap<>();
    private Map<String, SubTaskInfo> subTasksBySubTaskId = new ConcurrentHashMap<>();
	
	private DmtInstanceProperties dmtInstanceProperties;
	private String agentVersion;
	
	@Deprecated
	private int startFetchSize;
	/**
	 * Copied into a newly created StoreObj by initStorage and returned by getOutFileSize as the
	 * fallback while no storage is loaded.
	 */
	@Deprecated
	private long outFileSize;

	/**
	 * Handles kept so shutdown can cancel the three jobs that init schedules.
	 */
	private volatile ScheduledFuture<?> monitorFuture;
	private volatile ScheduledFuture<?> healthCheckFuture;
	private volatile ScheduledFuture<?> leaseFuture;
	
	/**
	 * Created by getSnowballObserver the first time a Snowball endpoint is used; its two scheduled
	 * jobs are held in the futures below and cancelled by unRegisterExtractor.
	 */
	private SnowballObserver snowballObserver;
	private volatile ScheduledFuture<?> snowballTransferringFuture;
	private volatile ScheduledFuture<?> snowballStatusesFuture;

    /**
     * Marker object uploaded with content "{ }" under a subtask's folders once its uploading
     * completes (markUploadedSubTask), and deleted again when results are removed.
     */
    private static final String SUB_TASK_STATISTIC_FILE_NAME = "statistic.json";
    /**
     * Builds the subtask's key folders from agent name, task id and subtask id, drops null or
     * empty parts and lower-cases the rest, then queues a DELETE of statistic.json there. For
     * agent "Agent1", task "T7" and subtask "S2" the folders are ["agent1", "t7", "s2"]. The task
     * is resolved through getTaskInfoBySubTaskId, so the subtask must still be present in storage
     * when this runs.
     */
    private Consumer<SubTaskInfo> deleteSubTaskStatistic = (sti) -> {
        String[] folders = Stream.of(
                sti.getSubTask().getAgentName(),
                getTask(sti.getSubTask().getId()).getId(),
                sti.getSubTask().getId()
        )
        .filter(string -> string != null && !string.isEmpty())
        .map(String::toLowerCase)
        .toArray(String[]::new);
        addS3DeletingTask(new SubTaskProperty(
                new TargetLocation("", "", "", "", dmtInstanceProperties.getOutputFolder()).getLocation(),
                folders,
                SUB_TASK_STATISTIC_FILE_NAME,
                "{ }")
        );
    };

	/**
	 * Driver descriptions set through the static setters and embedded in the Redshift application
	 * name; both start as empty strings.
	 */
	private static String redshiftDriverInfo = "";
	private static String sourceDriverInfo = "";

	private DmtResourceController() {
	}

	public static DmtResourceController getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Must run before any task work. It stores the properties, resolves the agent version, creates
	 * the S3 and Redshift uploaders only when they are still null (a second call keeps the
	 * existing ones) and starts three fixed-rate jobs on the controller executor.
	 */
	void init(DmtInstanceProperties instanceProperties) throws DmtInvalidConfigException {
		this.dmtInstanceProperties = instanceProperties;
        Log.writeDebug("Init DmtResourceController : %s", this.dmtInstanceProperties.getPoolsProperties().toString());

		try {
			// The "agent.build.version" system property wins; only when it is missing or empty is
			// the jar manifest read. A read failure leaves the version null, which then appears as
			// the text "null" inside the Redshift session tracking strings built by String.join.
			this.agentVersion = System.getProperty("agent.build.version", "");
			if (agentVersion.isEmpty()) {
				this.agentVersion = ManifestUtils.getInstance().getInfoFromManifest(DmtResourceController.class);
			}
		} catch (IOException e) {
			Log.writeInfo("Can't read the version");
			this.agentVersion = null;
		}

		if (s3Uploader == null) {
		    s3Uploader = S3Uploader.createInstance(dmtInstanceProperties.getS3UploadingThreadPoolSize());
        }

		if (redshiftUploader == null) {
            redshiftUploader = RedshiftUploader.createInstance(dmtInstanceProperties.getRedshiftCopyingThreadPoolSize(), dmtInstanceProperties.getRedshiftServicingThreadPoolSize());
        }

        // Logs a snapshot every monitorPeriod seconds, starting at once. Each component shows as
        // not initialized while its field is null, and any Throwable is caught and logged so the
        // run never ends with an exception.
        monitorFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    MemoryInformer inf = new MemoryInformer();
                    String leasedTillTime = getLeaseEndTime();
                    StringBuilder sb = new StringBuilder(1000);
                    sb.append("Agent monitor: State=").append(retrieveExtractorState().toString());
                    // The lease part is added only when getLeaseEndTime is non-empty, that is when
                    // a storage with a registration date is loaded.
                    if (!"".equals(leasedTillTime)) sb.append("; Leased till ").append(getLeaseEndTime()).append(" (UTC);");
                    sb.append("\n  ").append(inf.toString());
                    sb.append("\n  ").append(executor == null ? "Controller: [not initialized]" : executor.getStateInfo());
                    sb.append("\n  ").append(extractor == null ? "Extractor: [not initialized]" : extractor.getStateInfo());
                    sb.append("\n  ").append(s3Uploader == null ? "S3 Uploader: [not initialized]" : s3Uploader.getStateInfo());
                    sb.append("\n  ").append(redshiftUploader == null ? "Redshift Uploader: [not initialized]" : redshiftUploader.getStateInfo());
                    sb.append("\n");
                    Log.writeInfo("%s", sb.toString());
                } catch (Throwable e) {
                    Log.writeError("DmtResourceController: Unknown error in the agent monitor task", e);
                }
            }
        }, 0, instanceProperties.getMonitorPeriod(), TimeUnit.SECONDS);

		// Every healthCheckPeriod seconds, when MemoryBalancer reports a level that calls for
		// balancing and a storage is loaded, this pushes that level into the fetch size of each
		// live extracting task and LOB extracting task of every stored subtask.
		healthCheckFuture = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
                    MemoryBalancer.ConsumptionLevel level = MemoryBalancer.getLevel();
                    if (level.runBalancing() && extractorHolder != null && extractorHolder.getStoreObj() != null) {
                        Consumer<TaskInfo> action =(taskInfo)->{
                            Consumer<SubTaskInfo> actionInner=(subTaskInfo)-> {
                                // The extracting task can be any of the three variants, so each is
                                // cast by its own type; a task of another type, or no task, is
                                // left alone.
                                ScheduledTask task = subTaskInfo.getExtractingInfo().getProcessingTask();
                                if (task != null) {
                                    if (task instanceof ExtractingTaskV2) {
                                        ((ExtractingTaskV2)task).changeFetchSize(level);
                                    } else if (task instanceof ExtractingTaskUnsorted) {
                                        ((ExtractingTaskUnsorted)task).changeFetchSize(level);
                                    } else if (task instanceof ExtractingTaskProducer) {
                                        ((ExtractingTaskProducer)task).changeFetchSize(level);
                                    }
                                }
                                // LOB extraction is optional per subtask, so a missing LOB
                                // extracting info is treated the same as a missing task.
                                task = subTaskInfo.getLOBExtractingInfo() == null ? null : subTaskInfo.getLOBExtractingInfo().getProcessingTask();
                                if (task != null) {
                                    ((LOBExtractingTask)task).changeFetchSize(level);
                                }
                            };
                            taskInfo.getSubTaskInfoList().forEach(actionInner);
                        };
                        extractorHolder.getStoreObj().getTaskStorage().values().forEach(action);
                    }
					if (
					        level == MemoryBalancer.ConsumptionLevel.HIGH ||
                            (extractor != null && extractor.getActiveTaskCount() != 0) ||
							s3Uploader.isActive() ||
							!redshiftUploader.isActive()
					) {
					}
				} catch (Throwable e) {
					Log.writeError("DmtResourceController: Unknown error in the health check task.", e);
				}
			}
		}, 0, instanceProperties.getHealthCheckPeriod(), TimeUnit.SECONDS);

        // Runs every two thirds of the lease time, in minutes, so renewal happens before the lease
        // lapses. A lease time of 30 gives a period of 20 minutes; with 10 the integer arithmetic
        // gives 20 / 3 = 6.
        leaseFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    String leasedTillTime = getLeaseEndTime();
                    // An empty end time means no loaded storage with a registration date, so there
                    // is no lease to renew.
                    if (!"".equals(leasedTillTime)) extractorHolder.lease();
                } catch (Throwable e) {
                    Log.writeError("The agent could not extend a lease of the storage %s. DmtResourceController: Unknown error in leaseStorageTask.", e, getExtractorName());
                }
            }
        }, 0, instanceProperties.getLeaseTime()*2/3, TimeUnit.MINUTES);
    }
	
	/**
	 * Reattaches the agent to its existing storage at startup. With no agent name, or with the
	 * system property storageIgnore set to true, it returns without a storage keeper so the
	 * instance starts fresh. Otherwise <outputFolder>/<agentName>/storage must exist and be a
	 * directory; for output folder "/data" and agent "agent1" that is "/data/agent1/storage",
	 * joined with the file-system separator.
	 */
	void loadStorage() throws DmtInvalidConfigException, DmtExtractorException {
		String agentName = dmtInstanceProperties.getAgentName();

		try {
			String storagePath = "";
			Path storeFolder = null;
		
			if (agentName == null || agentName.isEmpty() || Boolean.parseBoolean(System.getProperty("storageIgnore", "false"))) {
				Log.writeInfo("Running a new instance...");
				return;
			} 
		
			Log.writeInfo("Running instance for agent %s...", agentName);
		
			storagePath = String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, dmtInstanceProperties.getOutputFolder(), agentName, "storage");
		
			storeFolder = Paths.get(storagePath);
			if (!Files.exists(storeFolder)) {
				throw new DmtInvalidConfigException(String.format("Folder \"%s\" doesn't exist.", storeFolder));
			}
			if (!Files.isDirectory(storeFolder)) {
				throw new DmtInvalidConfigException(String.format("\"%s\" isn't a folder.", storeFolder));
			}
				
			extractorHolder = new ExtractorInfoKeeper(storeFolder, dmtInstanceProperties.getStorageType(), dmtInstanceProperties.getSeedDatFolder(), dmtInstanceProperties.getNetworkInstanceId(), dmtInstanceProperties.getLeaseTime());
			// dirtyRecovery runs before storageExists, so the existence check sees whatever state
			// that recovery leaves behind.
			extractorHolder.dirtyRecovery();
			if (!extractorHolder.storageExists()) {
				throw new DmtInvalidConfigException("Storage files don't exist.");
			}
				
            // Loads the StoreObj and rejects it when its vendor differs from the vendor in the
            // settings.
            getStorage();
		}
		catch(DmtInvalidConfigException | DmtExtractorException e) {
			throw e;
		}
		catch(Exception e) {
			throw new DmtInvalidConfigException(e.getMessage());
		}
	}

    /**
     * Reads the StoreObj from disk, then fails when a loaded object's vendor does not match the
     * settings; a null StoreObj skips the vendor check.
     */
    private void getStorage() throws DmtInvalidConfigException, DmtExtractorException {
        extractorHolder.initObjectFromStorage();

        StoreObj storage = extractorHolder.getStoreObj();
        if (storage != null && !isVendorEquals(dmtInstanceProperties.getVendor())) {
            throw new DmtInvalidConfigException(
                    String.format("Storage object has vendor %s but in settings.properties file is vendor %s",
                            extractorHolder.getStoreObj().getVendor(), dmtInstanceProperties.getVendor()));
        }

        return;
    }

	/**
	 * Used at registration. It throws when a keeper is already set, so a second registration needs
	 * unRegisterExtractor first. Storage lives in <outputFolder>/<name>/storage and extracted
	 * output in <outputFolder>/<name>/out. An existing storage is loaded and only its id,
	 * description and date change; otherwise a new ACTIVE StoreObj is created with the vendor,
	 * location and name, and saved with saveData(true).
	 */
	private void initStorage(String extractorName, String id, String description, String location) throws DmtInvalidConfigException, DmtExtractorException {
		if (extractorHolder != null) throw new DmtInvalidConfigException("Extractor storage is used now.");
		String storagePath = String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, dmtInstanceProperties.getOutputFolder(), extractorName, "storage");
		String extractorLocation = Paths.get(String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, dmtInstanceProperties.getOutputFolder(), extractorName, "out")).toString();
		extractorHolder = new ExtractorInfoKeeper(Paths.get(storagePath), dmtInstanceProperties.getStorageType(), dmtInstanceProperties.getSeedDatFolder(), dmtInstanceProperties.getNetworkInstanceId(), dmtInstanceProperties.getLeaseTime());

		if (extractorHolder.storageExists()) {
            getStorage();

            StoreObj storage = extractorHolder.getStoreObj();
            if (storage != null && !isVendorEquals(dmtInstanceProperties.getVendor())) {
                throw new DmtInvalidConfigException(
                        String.format("Storage object has vendor %s but in settings.properties file is vendor %s",
                                extractorHolder.getStoreObj().getVendor(), dmtInstanceProperties.getVendor()));
            }

            storage.setExtractorId(id);
            storage.setExtractorDescription(description);
            storage.setCurrentUtcDate();
        } else {
            StoreObj newObj = new StoreObj();
			newObj.setVendor(dmtInstanceProperties.getVendor());
			newObj.setExtractorLocation(extractorLocation);
			newObj.setExtractorName(extractorName);
			newObj.setExtractorId(id);
			newObj.setExtractorDescription(description);
			newObj.setExtractorState(ExtractorState.ACTIVE);
			// A new storage takes the controller's outFileSize field; from then on getOutFileSize
			// reads the value from the StoreObj.
			newObj.setOutFileSize(outFileSize);
			newObj.setCurrentUtcDate();
			extractorHolder.setStoreObj(newObj);
			extractorHolder.saveData(true);
			Log.writeInfo("New storage object has been created (AgentName=%s).", extractorName);
		}
	}
	
	@Deprecated
	private boolean isVendorEquals(Vendor vendor) {
		return (vendor != null && extractorHolder.getStoreObj() != null && vendor == extractorHolder.getStoreObj().getVendor());
	}
	
	/**
	 * shutdownNow comes before close so running extraction is stopped first; clearing the field
	 * makes the next runExtracting create a new Extractor.
	 */
	private void stopExtractor() {
		if (extractor != null) {
            extractor.shutdownNow();
            extractor.close();
			extractor = null;
		}	
	}
	
	/**
	 * Shuts the controller executor down first, before closing the components its jobs use, then
	 * the extractor, both uploaders, every Redshift pool with close(true) and the storage keeper.
	 * The scheduled futures are cancelled last, with false so a running job is not interrupted.
	 */
	void shutdown() {
        Log.writeInfo("Server will shutdown now. Please wait... ");
		executor.shutdownNow();

		if (extractor != null) stopExtractor();
		if (s3Uploader != null) s3Uploader.shutdown();
		if (redshiftUploader != null) redshiftUploader.shutdown();
		for (DataSource ds: redshiftServers.values()) {
		    ds.close(true);
        }
		redshiftServers.clear();

        if (extractorHolder != null) extractorHolder.shutdown();
        
        if (monitorFuture != null) monitorFuture.cancel(false);
        if (healthCheckFuture != null) healthCheckFuture.cancel(false);
        if (leaseFuture != null) leaseFuture.cancel(false);
	}

    /**
     * Collects each DB endpoint among the task's source and targets whose sslMode is set and is
     * not "false" in any letter case, so "FALSE" is skipped too. PUBLIC certificates go into the
     * StoreObj trust store and PRIVATE ones into its key store; each store is created in the seed
     * dat folder only when the first certificate of its kind arrives. Null certificates and
     * endpoints without certificates are skipped, and a storage keeper must be loaded.
     */
    public void createSSL(Task task) {
        List<DbEndpoint> list = Stream
                .concat(Stream.of(task.getEndpoints().getSource()), task.getEndpoints().getTargets().stream())
                .filter(endpoint -> endpoint.getType() == EndpointType.DB)
                .map(endpoint -> (DbEndpoint) endpoint)
                .filter(endpoint -> Objects.nonNull(endpoint.getSslMode()) && !endpoint.getSslMode().equalsIgnoreCase("false"))
                .collect(Collectors.toList());

        if (Objects.nonNull(list) && !list.isEmpty()) {
            list
                    .stream()
                    .filter(endpoint -> Objects.nonNull(endpoint.getCertificates()) && !endpoint.getCertificates().isEmpty())
                    .forEach(endpoint -> endpoint.getCertificates().stream().filter(Objects::nonNull).forEach(certificate -> {
                        if (certificate.getType() == CertificateType.PUBLIC) {
                            if (Objects.isNull(extractorHolder.getStoreObj().getTrustStore())) {
                                extractorHolder.getStoreObj().setTrustStore(TrustStore.getInstance(dmtInstanceProperties.getSeedDatFolder()));
                            }
                            TrustStore trustStore = extractorHolder.getStoreObj().getTrustStore();
                            trustStore.addCertificate(certificate);
                        } else if (certificate.getType() == CertificateType.PRIVATE) {
                            if (Objects.isNull(extractorHolder.getStoreObj().getKeyStore())) {
                                extractorHolder.getStoreObj().setKeyStore(KeyStore.getInstance(dmtInstanceProperties.getSeedDatFolder()));
                            }
                            KeyStore keyStore = extractorHolder.getStoreObj().getKeyStore();
                            keyStore.addCertificate(certificate);
                        }
                    }));
        }
    }
	
	/**
	 * The id must name a stored task; the TaskInfo found is passed straight to the overload below.
	 */
	void stopTask(String taskId) {
        stopTask(getInstance().getTaskInfo(taskId));
    }

    /**
     * Stops each pipeline stage that the task's modes include. For EXTRACT, stopping flags are set
     * and extractions stopped only when the task is RUNNING or STARTING, while LOB extraction and
     * LOB uploading tasks are stopped in any state. For UPLOAD and COPY, only units whose
     * uploading or copying state is ENQUEUED, RUNNING or UNKNOWN are touched, and the task and
     * subtask are flagged as stopping for each such unit. Stopped tasks report back through
     * update(), which clears their processing task.
     */
    void stopTask(TaskInfo taskInfo) {
        if (taskInfo.getTask().getModes().contains(Mode.EXTRACT)) {
            if (EnumSet.of(TaskState.RUNNING, TaskState.STARTING).contains(taskInfo.getState())) {
                taskInfo.getStopping().set(true);
                Consumer<SubTaskInfo> stopSubTask = (subTaskInfo) -> {
                    subTaskInfo.setStopping(true);
                    if (subTaskInfo.getExtractingInfo() != null && subTaskInfo.getExtractingInfo().getProcessingTask() != null) {
                        subTaskInfo.getExtractingInfo().getProcessingTask().stopTask();
                    }
                };
                taskInfo.getSubTaskInfoList().forEach(stopSubTask);
            }
            Consumer<SubTaskInfo> stopLobs = (subTaskInfo) -> {
                if (subTaskInfo.getLOBExtractingInfo() != null && subTaskInfo.getLOBExtractingInfo().getProcessingTask() != null) {
                    subTaskInfo.getLOBExtractingInfo().getProcessingTask().stopTask();
                }
                List<SubTaskLobInfo> list = subTaskInfo.getListSubTaskLobInfo();
                if (!list.isEmpty()) {
                    list
                        .stream()
                        .filter(subTaskLobInfo -> subTaskLobInfo.getProcessingInfo() != null && subTaskLobInfo.getProcessingInfo().getProcessingTask() != null)
                        .map(subTaskLobInfo -> (S3LOBUploadingTask) subTaskLobInfo.getProcessingInfo().getProcessingTask())
                        .forEach(s3LOBUploadingTask -> {
                            s3LOBUploadingTask.stopTask();
                        });
                }
            };
            taskInfo.getSubTaskInfoList().forEach(stopLobs);
        }
        if (taskInfo.getTask().getModes().contains(Mode.UPLOAD)) {
            EnumSet<ProcessingState> enumSet = EnumSet.of(ProcessingState.ENQUEUED, ProcessingState.RUNNING, ProcessingState.UNKNOWN);
            Consumer<SubTaskInfo> action = (subTaskInfo) -> {
                Consumer<SubTaskUnitInfo> actionInner = (subTaskUnitInfo) -> {
                    ProcessingInfo pi = subTaskUnitInfo.getUploadingInfo();
                    ProcessingState ps = pi.getState();
                    if (enumSet.contains(ps)) {
                        taskInfo.getStopping().set(true);
                        subTaskInfo.setStopping(true);
                        if (subTaskUnitInfo.getUploadingInfo().getProcessingTask() != null) {
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Stopping uploading unit %s to S3 (current uploading state is %s)", subTaskUnitInfo.getUnit(), ps.toString());
                            subTaskUnitInfo.getUploadingInfo().getProcessingTask().stopTask();
                        } else {
                            // A unit counted as active may hold no task object yet; then there is
                            // nothing to stop and only a log line is written.
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Ignore stopping uploading unit %s to S3 (current uploading state is %s)", subTaskUnitInfo.getUnit(), ps.toString());
                        }
                    }
                };
                subTaskInfo.getUnitsInfoStream().forEach(actionInner);
            };
            taskInfo.getSubTaskInfoList().forEach(action);
        }
        if (taskInfo.getTask().getModes().contains(Mode.COPY)) {
            EnumSet<ProcessingState> enumSet = EnumSet.of(ProcessingState.ENQUEUED, ProcessingState.RUNNING, ProcessingState.UNKNOWN);
            Consumer<SubTaskInfo> action = (subTaskInfo) -> {
                Consumer<SubTaskUnitInfo> actionInner=(ui) -> {
                    taskInfo.getStopping().set(true);
                    subTaskInfo.setStopping(true);
                    if (ui.getCopyingInfo().getProcessingTask() != null) {
                        ui.getCopyingInfo().getProcessingTask().stopTask();
                    }
                };

                // Only units whose copying is ENQUEUED, RUNNING or UNKNOWN reach the stop action,
                // so completed or failed copies keep their state and do not set the stopping
                // flags.
                subTaskInfo.getUnitsInfoStream().filter(unitInfo -> enumSet.contains(unitInfo.getCopyingInfo().getState())).forEach(actionInner);
            };
            taskInfo.getSubTaskInfoList().forEach(action);
        }
    }

	/**
	 * Marks the task DELETING at once, then on the controller executor queues removal of local, S3
	 * and Redshift results and polls every 500 ms, at most 12000 times, until the task reaches
	 * DELETED. That state is set elsewhere, not in this method. Only on DELETED is the task-level
	 * folder removed, the TaskInfo dropped from storage and its log files deleted; otherwise the
	 * task stays in storage and an error is logged.
	 */
	void deleteTask(String taskId) {
		TaskInfo taskInfo = getTaskInfo(taskId);
        taskInfo.setState(TaskState.DELETING);
        Runnable runnable = () -> {
            deleteTaskResult(taskInfo);
            int limiter = 0;
            try {
                while (limiter < 12000 && taskInfo.getState() != TaskState.DELETED) { //wait for the deleted state, checking every half second
                    Thread.sleep(500);
                    ++limiter;
                }
            }
            catch (InterruptedException e) {}
            if (taskInfo.getState() == TaskState.DELETED) {
                // Built with neither a subtask id nor a unit folder, unlike the per-subtask
                // deleting tasks queued by deleteTaskResult, and run on this thread.
                DeletingTask deletingTask = createDeletingTask(taskInfo, null, null);
                deletingTask.run();
                removeTaskInfo(taskId);
                Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The task %s was deleted.", taskId);
                try {
                    LogContext logContext = taskInfo.getLogContext();
                    if (logContext != null) {
                        // The task's logger is removed before its files are deleted. Any regular
                        // file under the log root whose name contains the task id is removed;
                        // matching is by substring, so for id "t1" the file "task-t1.log" matches.
                        LogService.getInstance().removeLoggerOf(logContext);

                        // Paths are gathered first and deleted afterwards, so the walk does not
                        // run over entries while they are being removed.
                        List<Path> files = new ArrayList<Path>();
                        Files.walk(Paths.get(logContext.getRootFolderName()))
                                .filter(path -> Files.isRegularFile(path))
                                .filter(file -> file.getFileName().toString().contains(taskId))
                                .forEach(file -> files.add(file));

                        for (Path file : files) {
                            Files.delete(file);
                        }
                    }
                }
                catch(Exception e) {
                    Log.writeError(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), e);
                }
            } else {
                Log.writeError(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), null,"The task %s was not deleted within one hour.", taskId);
            }
        };
        executor.submit(runnable);
	}

	/**
	 * Queues every kind of cleanup for the task without waiting for any of them: a DeletingTask
	 * per subtask for local files, S3 DELETE tasks for each subtask object, statistics marker and
	 * unit, LOB folders only for subtasks whose copying is not finalized, and a Redshift DELETE
	 * cleaning task per subtask when the task has a usable Redshift target. All S3 deletions here
	 * take the default useSnowball=true path.
	 */
	private void deleteTaskResult(TaskInfo taskInfo) {
        // delete local results
        taskInfo.getSubTaskInfoList().forEach((sti) -> { startDeletingTask(taskInfo, sti); });
        // delete all 'upload' S3 objects
        taskInfo.getSubTaskInfoList().stream().forEach((ui) -> { addS3DeletingTask(ui.getSubTaskObject()); });
        taskInfo.getSubTaskInfoList().forEach(deleteSubTaskStatistic);
        taskInfo.getSubTaskInfoList().stream().flatMap(sti -> sti.getUnitsInfoStream()).forEach((ui) -> {
            addS3DeletingTask(ui.getUnit());
        });
        taskInfo.getSubTaskInfoList().stream().filter(sti -> !sti.isCopyingFinalized()).flatMap(sti -> sti.getListSubTaskLobInfo().stream().filter(Objects::nonNull)).forEach((ui) -> {
            addS3DeletingTask(ui.getSubTaskLob());
        });
        // clear Redshift database
        DataSource ds = getRedshiftDataSource(taskInfo.getTask());
        UploadParameters uploadParameters = getUploadParameters(taskInfo.getTask());
        if (ds != null) {
            Consumer<SubTaskInfo> action=(subTaskInfo)-> {
                RedshiftCleaningTask redshiftCleaningTask = new RedshiftCleaningTask(new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
                    subTaskInfo.getSubTask(), ds, UploadAction.DELETE, uploadParameters, getRedshiftSessionTracking_QueriesComment());
                redshiftCleaningTask.addObserver(this);
                redshiftUploader.addTask(redshiftCleaningTask);
            };

            taskInfo.getSubTaskInfoList().stream().forEach(action);
        }
    }

	/**
	 * Used while restarting one subtask. It clears local and S3 results, then for COPY tasks with
	 * a Redshift pool queues a DELETE cleaning task and blocks this thread for up to 120 polls of
	 * 500 ms, 60 seconds in total, waiting for it to complete; a cleaning that fails or takes
	 * longer does not stop the restart.
	 */
	private void deleteSubTaskResult(TaskInfo taskInfo, SubTaskInfo subTaskInfo, DataSource ds, UploadParameters uploadParameters) {
        Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), "Restarting task %s: Deleting file on S3 and FS.", taskInfo.getTask().getId());
        // Both keep flags are passed as false, so a restart removes local and S3 files regardless
        // of the task's keep settings.
        deleteSubTaskResultOnS3AndFS(taskInfo, subTaskInfo, false, false);
        if (ds != null && taskInfo.getTask().getModes().contains(Mode.COPY)) {
            RedshiftCleaningTask redshiftCleaningTask = new RedshiftCleaningTask(new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
                    subTaskInfo.getSubTask(), ds, UploadAction.DELETE, uploadParameters, getRedshiftSessionTracking_QueriesComment());
            redshiftCleaningTask.addObserver(this);
            redshiftUploader.addTask(redshiftCleaningTask);
            int limiter = 0;
            try {
                while (limiter < 120 && redshiftCleaningTask.getState() != ProcessingState.COMPLETED) {
                    Log.writeTrace("RedshiftUploader: %s", redshiftUploader.getStateInfo());
                    Thread.sleep(500);
                    ++limiter;
                }
            }
            catch (InterruptedException e) {
            }
        }
    }

	/**
	 * Runs on the controller executor because deleteSubTaskResult can block for up to a minute and
	 * the S3 and FS cleanup waits for LOB uploads. After cleanup the subtask is reset and
	 * extracted again through runExtracting alone, without a prepareTask step.
	 */
	private void restartSubtask(TaskInfo taskInfo, SubTaskInfo subTaskInfo) {
        Runnable runnable = () -> {
            DataSource ds = getRedshiftDataSource(taskInfo.getTask());
            UploadParameters uploadParameters = getUploadParameters(taskInfo.getTask());
            deleteSubTaskResult(taskInfo, subTaskInfo, ds, uploadParameters);
            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), "Restarting task %s: Reset subtask information.", taskInfo.getTask().getId());
            subTaskInfo.reset();
            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Restarting task %s: Start subtask.", taskInfo.getTask().getId());
            runExtracting(taskInfo, Collections.singletonList(subTaskInfo));
        };
        executor.submit(runnable);
    }

	/**
	 * Called after each completed unit or LOB upload, but acts only once both the primitive data
	 * and the LOBs of the subtask are complete. Without keepFilesOnLocal the whole subtask folder
	 * is deleted on this thread; with it, only asynchronously extracted LOB folders are removed by
	 * a LOBDeletingTask submitted to the executor.
	 */
	private void deleteSubTaskResultAfterUpload(TaskInfo taskInfo, SubTaskInfo subTaskInfo, SubTaskUnitInfo unitInfo) {
        boolean subTaskPrimitiveCompleted = subTaskInfo.isSubTaskCompleted();
        boolean subTaskLobCompleted = subTaskInfo.isSubTaskLobCompleted();

        if (subTaskPrimitiveCompleted && subTaskLobCompleted) {
            //delete locally
            if (!taskInfo.getTask().isKeepFilesOnLocal()) {
                deleteSubTaskResultFS(taskInfo, subTaskInfo, null, taskInfo.getTask().isKeepFilesOnLocal());
            } else if (subTaskInfo.isExtractingLOBs() && subTaskInfo.isLOBExtractingAsynchronously()) {
                LOBDeletingTask lobDeletingTask = new LOBDeletingTask(new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()), taskInfo.getTask().getId(), subTaskInfo.getSubTask().getId(), subTaskInfo.getListSubTaskLobInfo().stream().map(subTaskLobInfo -> subTaskLobInfo.getSubTaskLob()).collect(Collectors.toList()));
                executor.submit(lobDeletingTask);
            }
        }
    }

	/**
	 * Runs the DeletingTask on the caller's thread, and only when keepFilesOnLocal is false. A
	 * null unitInfo targets the subtask; a given unit targets that unit's folder and is then
	 * marked as locally cleaned.
	 */
	private void deleteSubTaskResultFS(TaskInfo taskInfo, SubTaskInfo subTaskInfo, SubTaskUnitInfo unitInfo, boolean keepFilesOnLocal) {
        if (!keepFilesOnLocal) {
            DeletingTask deletingTask = createDeletingTask(taskInfo, subTaskInfo, unitInfo);
            deletingTask.run();
            if (Objects.nonNull(unitInfo)) unitInfo.setLocalCleaned(true);
        }
    }

	/**
	 * Sleeps in 10-second steps, with no upper limit, until no LOB info of the subtask holds a
	 * processing task, so local LOB files are not removed while their upload is still held. It
	 * then deletes local files unless they are kept and, unless S3 files are kept, queues S3
	 * deletes for the object and statistics marker of every subtask in the task plus the units of
	 * this subtask not yet marked S3-cleaned.
	 */
	private void deleteSubTaskResultOnS3AndFS(TaskInfo taskInfo, SubTaskInfo subTaskInfo, boolean keepFilesOnLocal, boolean keepFilesOnS3) {
	    List<SubTaskLobInfo> list = subTaskInfo.getListSubTaskLobInfo();
	    while (list.stream().filter(subTaskLobInfo -> subTaskLobInfo.getProcessingInfo() != null && subTaskLobInfo.getProcessingInfo().getProcessingTask() != null).count() != 0) {
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException ex) {
            }
        }

		deleteSubTaskResultFS(taskInfo, subTaskInfo, null, keepFilesOnLocal);
		
		if (!keepFilesOnS3) {
            taskInfo.getSubTaskInfoList().stream().forEach((ui) -> { addS3DeletingTask(ui.getSubTaskObject()); });
            taskInfo.getSubTaskInfoList().stream().forEach(deleteSubTaskStatistic);
            subTaskInfo.getUnitsInfoStream().filter(ui -> !ui.isS3Cleaned()).forEach((ui) -> { addS3DeletingTask(ui.getUnit()); });
        }
	}
	
	/**
	 * Per-unit cleanup after a successful Redshift copy, run on the executor from update(). The S3
	 * delete passes useSnowball=false, so the unit is removed through the S3 endpoint even for
	 * Snowball tasks, and setting S3Cleaned keeps the subtask-wide cleanup from deleting it a
	 * second time.
	 */
	private void deleteSubTaskResultOnS3AndFS(TaskInfo taskInfo, SubTaskInfo subTaskInfo, SubTaskUnitInfo unitInfo) {
		SubTaskUnit unit = unitInfo.getUnit();
		
		deleteSubTaskResultFS(taskInfo, subTaskInfo, unitInfo, taskInfo.getTask().isKeepFilesOnLocal());
		
		if (!taskInfo.getTask().isKeepFilesOnS3()) {
			addS3DeletingTask(unit, false);
			unitInfo.setS3Cleaned(true);
		}
		
		Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), "%s was cleaned.", unit);
	}

    /**
     * Packs the task's log files from its log root into one zip and returns its path; null when the
     * task keeps no log of its own (created without logMode).
     */
    Path getTaskLog(String taskId) {
        TaskInfo taskInfo = getInstance().getTaskInfo(taskId);
        Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), "Get log file for task [%s]", taskInfo.getTask().getId());
        if (taskInfo.getLogContext() == null) return null;
        LogPrepareTask logPrepareTask = new LogPrepareTask(
                new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
                taskInfo.getLogContext().getRootFolderName(),
                getInstance().getExtractorName(),
                taskInfo.getTask().getId());
        return logPrepareTask.createZipFile();
    }

    /**
     * Sets RECOVERING and clears old messages on the caller's thread, then on the executor matches
     * each stored task with the endpoints sent for its id. A task without endpoints records an
     * error; a task whose endpoint validation fails keeps its old endpoints without recording one.
     * With no errors the state returns to ACTIVE and restart() resumes the tasks, otherwise it
     * becomes FAILED_TO_RECOVER with the messages. Collectors.toMap throws IllegalStateException
     * on a repeated task id, which ends the job with the state still RECOVERING.
     */
    void recoverAgent(TaskEndpoints recoverAgentInfo) {
        ExtractorState state = ExtractorState.RECOVERING;
        extractorHolder.getStoreObj().setExtractorState(state);
        extractorHolder.getStoreObj().setExtractorStateMessages(null);

        Runnable runnable = () -> {
            Map<String, Endpoints> ixTaskEndpoints = Arrays.stream(recoverAgentInfo.getTaskEndpoints()).collect(Collectors.toMap(TaskEndpoint::getId, TaskEndpoint::getEndpoints));
            Collection<TaskInfo> tasks = extractorHolder.getStoreObj().getTaskStorage().values();
            List<String> errors = new ArrayList<>();
            for (TaskInfo t : tasks) {
                String taskId = t.getTask().getId();
                Endpoints taskEndpoints = ixTaskEndpoints.get(taskId);
                if (taskEndpoints == null) {
                    errors.add(String.format("Recovering message does not contain endpoints for task %s", taskId));
                    continue;
                }

                ValidationResult sourceValidationResult = Validator.validate(taskEndpoints.getSource(), dmtInstanceProperties.getVendor());

                List<Endpoint> targets = taskEndpoints.getTargets();
                Endpoint redshift = targets.stream()
                        .filter(te -> te.getType() == EndpointType.DB)
                        .findFirst()
                        .orElse(null);
                // A Redshift target is validated when one is present; without one, COPY mode makes
                // the check fail and other modes pass.
                ValidationResult redshiftValidationResult = redshift != null
                        ? Validator.validate(redshift, Vendor.REDSHIFT)
                        : t.getTask().getModes().contains(Mode.COPY)
                        ? new ValidationResult(false, "Target DbEndpoint is not specified.")
                        : new ValidationResult(true, "");

                ValidationResult awsValidationResult = new ValidationResult(true, "");

                if (sourceValidationResult.isValid() && redshiftValidationResult.isValid() && awsValidationResult.isValid()) {
                    t.getTask().setEndpoints(taskEndpoints);
                }

            }

            if (errors.isEmpty()) {
                ExtractorState newState = ExtractorState.ACTIVE;
                extractorHolder.getStoreObj().setExtractorState(newState);
                restart();
            } else {
                extractorHolder.getStoreObj().setExtractorStateMessages(errors);
                ExtractorState newState = ExtractorState.FAILED_TO_RECOVER;
                extractorHolder.getStoreObj().setExtractorState(newState);
            }

        };
        executor.submit(runnable);
    }

	/**
	 * Resumes the stored tasks after startup or recovery. It does nothing without a storage keeper
	 * or while the extractor is waiting for, running or failed at recovery. For each task it
	 * rebuilds the observer links, settles a pending stop, continues a restart, finishes a
	 * deletion, revalidates subtasks still being created and resumes active work; the storage is
	 * saved once after all tasks are handled.
	 */
	void restart() {
        if (extractorHolder == null) return;

        ExtractorState extractorState = extractorHolder.getStoreObj().getExtractorState();
        EnumSet<ExtractorState> enumSet = EnumSet.of(ExtractorState.WAITING_FOR_RECOVERY, ExtractorState.FAILED_TO_RECOVER, ExtractorState.RECOVERING);
        if (enumSet.contains(extractorState)) {
            Log.writeInfo("Extractor in state %s cannot be restarted.", extractorState.toString());
            return;
        }

        Map<String,TaskInfo> storage = extractorHolder.getStoreObj().getTaskStorage();
        Collection<TaskInfo> tasks = storage.values();
        if (tasks.size() > 0) {
            Log.writeInfo("The storage contains %d task(s). Restoring task(s)...", tasks.size());
            for (TaskInfo taskInfo: tasks) {
                List<SubTaskInfo> subTaskInfoList = taskInfo.getSubTaskInfoList();
                DataSource ds = getRedshiftDataSource(taskInfo.getTask()); //create redshift datasource instance
                // Observer links are set up here for loaded tasks: each subtask reports to its
                // TaskInfo, and each TaskInfo to the storage keeper.
                subTaskInfoList.forEach((st) -> { st.addObserver(taskInfo); });
                taskInfo.addObserver(extractorHolder);

                // Sets of states let the checks below ask whether any subtask is in a given state.
                Set<SubTaskState> subTaskExtractingStates = subTaskInfoList.stream().map(SubTaskInfo::getExtractingState).collect(Collectors.toSet());
                Set<SubTaskState> subTaskUploadingStates = subTaskInfoList.stream().map(SubTaskInfo::getUploadingState).collect(Collectors.toSet());
                Set<SubTaskState> subTaskCopyingStates = subTaskInfoList.stream().map(SubTaskInfo::getCopyingState).collect(Collectors.toSet());

                EnumSet<SubTaskState> processingStates = EnumSet.of(SubTaskState.RUNNING);

                // A stop that was under way when the agent went down is completed in the stored
                // state: subtasks RUNNING or STOPPING become STOPPED (only when some extracting
                // state is STOPPING), units RUNNING or ENQUEUED in uploading or copying become
                // STOPPED, and the task becomes STOPPED if anything changed.
                if (taskInfo.getStopping().get()) {
                    boolean stopped = false;

                    if (subTaskExtractingStates.contains(SubTaskState.STOPPING)) {
                        subTaskInfoList.stream().filter(st -> EnumSet.of(SubTaskState.RUNNING, SubTaskState.STOPPING).contains(st.getState())).forEach(st -> st.setState(SubTaskState.STOPPED));
                        stopped = true;
                    }
                    
                    EnumSet<ProcessingState> uploadingStates = EnumSet.of(ProcessingState.RUNNING, ProcessingState.ENQUEUED);
                    for (SubTaskUnitInfo ui: subTaskInfoList.stream().<SubTaskUnitInfo>flatMap((si) -> si.getUnitsInfoStream()).filter((u) -> uploadingStates.contains(u.getUploadingInfo().getState())).collect(Collectors.toList())) {
                        ui.getUploadingInfo().setState(ProcessingState.STOPPED);
                        stopped = true;
                    }
                    
                    EnumSet<ProcessingState> copyingStates = EnumSet.of(ProcessingState.RUNNING, ProcessingState.ENQUEUED);
                    for (SubTaskUnitInfo ui: subTaskInfoList.stream().<SubTaskUnitInfo>flatMap((si) -> si.getUnitsInfoStream()).filter((u) -> copyingStates.contains(u.getCopyingInfo().getState())).collect(Collectors.toList())) {
                        ui.getCopyingInfo().setState(ProcessingState.STOPPED);
                        stopped = true;
                    }
                    
                    if (stopped) {
                        taskInfo.setState(TaskState.STOPPED);
                    }
                }

                // A restart in progress continues: subtasks flagged truncating repeat the
                // truncate-and-restart path, others whose extraction was RUNNING are prepared and
                // run again, and those already extracted continue copying and uploading.
                if (taskInfo.getState() == TaskState.RESTARTING) {
                    List<SubTaskInfo> restartingSubtasks = taskInfo.getSubTaskInfoList().stream().filter(SubTaskInfo::isTruncating).collect(Collectors.toList());
                    restartTask(taskInfo, restartingSubtasks);
                    List<SubTaskInfo> subTaskInfoExtracting = taskInfo.getSubTaskInfoList().stream().filter(subTaskInfo -> !subTaskInfo.isTruncating())
                            .filter(st -> processingStates.contains(st.getExtractingState())).collect(Collectors.toList());
                    prepareTask(taskInfo, subTaskInfoExtracting);
                    runTask(taskInfo, subTaskInfoExtracting);
                    List<SubTaskInfo> subTaskInfoCompletedExtracting = taskInfo.getSubTaskInfoList().stream().filter(subTaskInfo -> !subTaskInfo.isTruncating()).filter(st -> st.getExtractingState() == SubTaskState.COMPLETED).collect(Collectors.toList());
                    runCopying(taskInfo, subTaskInfoCompletedExtracting);
                    runUploading(taskInfo, subTaskInfoCompletedExtracting);
                }

                // A deletion under way starts local deletion again for every subtask and marks the
                // task DELETED immediately, without waiting for those deleting tasks.
                if (taskInfo.getDeleting().get() && subTaskExtractingStates.contains(SubTaskState.DELETING)) {
                    subTaskInfoList.stream().forEach((sti) -> { startDeletingTask(taskInfo, sti); });
                    taskInfo.setState(TaskState.DELETED);
                }

                // A task whose subtasks were still CREATING is validated again on the executor.
                if (subTaskExtractingStates.contains(SubTaskState.CREATING)) {
                    validateTask(taskInfo);
                }

                // For any other live task, subtasks whose extraction was RUNNING are prepared and
                // rerun, and subtasks already extracted resume copying and then uploading.
                if (!taskInfo.isTerminated() && taskInfo.getState() != TaskState.RESTARTING) {
                    List<SubTaskInfo> subTaskInfoExtracting = taskInfo.getSubTaskInfoList().stream().filter(st -> processingStates.contains(st.getExtractingState())).collect(Collectors.toList());
                    prepareTask(taskInfo, subTaskInfoExtracting);
                    runTask(taskInfo, subTaskInfoExtracting);
                    List<SubTaskInfo> subTaskInfoCompletedExtracting = taskInfo.getSubTaskInfoList().stream().filter(st -> st.getExtractingState() == SubTaskState.COMPLETED).collect(Collectors.toList());
                    runCopying(taskInfo, subTaskInfoCompletedExtracting);
                    runUploading(taskInfo, subTaskInfoCompletedExtracting);
                }
            }

            extractorHolder.saveData();
		}
	}

	/**
	 * Hands the pool settings, Teradata options and the StoreObj trust and key stores to
	 * Validator; a storage keeper must be loaded.
	 */
	List<ValidationResult> validateSubTasks(Endpoint endpointPar, List<SubTask> subTasks, Vendor vendor) {
        return Validator.validate(endpointPar, subTasks, vendor, dmtInstanceProperties.getPoolsProperties(), dmtInstanceProperties.isExtractorTeradataFastexport(), dmtInstanceProperties.getTeradataCharset(), extractorHolder.getStoreObj().getTrustStore(), extractorHolder.getStoreObj().getKeyStore());
    }

    /**
     * On the executor, validates only the subtasks assigned to this agent's name against the
     * source endpoint, keeping results whose field is "subTask" and that carry an id. Valid
     * subtasks become CREATED, invalid ones FAILED with the message, and the task becomes CREATED
     * if at least one passes, else FAILED; three results with one valid give CREATED, and no
     * results give FAILED. Any Throwable, including a duplicate subtask id in toMap, is written to
     * the task log.
     */
    void validateTask(TaskInfo taskInfo) {
        Runnable runnable = () -> {
            try {
                Task task = taskInfo.getTask();
                SubTask[] subTasks = task.getSubTasks();
                List<SubTask> assignedSubTasks = (subTasks == null || subTasks.length == 0)
                        ? Collections.emptyList()
                        : Arrays.stream(task.getSubTasks()).filter(s -> s.getAgentName().equals(getExtractorName())).collect(Collectors.toList());
                List<ValidationResult> validationResults = validateSubTasks(task.getEndpoints().getSource(), assignedSubTasks, dmtInstanceProperties.getVendor())
                        .stream()
                        .filter(r -> "subTask".equals(r.getField()) && r.getId() != null)
                        .collect(Collectors.toList());
                Map<String, SubTaskInfo> subTaskInfoMap = taskInfo
                        .getSubTaskInfoList()
                        .stream()
                        .collect(Collectors.toMap(sti -> sti.getSubTask().getId(), sti -> sti));
                boolean existsPendingSubTask = false;
                for (ValidationResult r: validationResults) {
                    SubTaskInfo sti = subTaskInfoMap.get(r.getId());
                    if (r.isValid()) {
                        sti.setState(SubTaskState.CREATED);
                        existsPendingSubTask = true;
                        Log.writeInfo(LogContextType.TASK_LOGGING, task.getId(), "Subtask %s was created successfully.", r.getId());
                    } else {
                        sti.setErrorMessage(r.getMessage());
                        sti.setState(SubTaskState.FAILED);
                        Log.writeError(LogContextType.TASK_LOGGING, task.getId(), null,"Creating of subtask %s failed with the error: %s", r.getId(), r.getMessage());
                    }
                }
                taskInfo.setState(existsPendingSubTask ? TaskState.CREATED : TaskState.FAILED);
            }
            catch(Throwable e) {
                Log.writeError(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), e);
            }
        };
        executor.submit(runnable);
    }
		
	/**
	 * Starts only subtasks in CREATED state; each is reinitialised before runExtracting queues its
	 * extraction, and subtasks in other states are left alone.
	 */
	void startTask(TaskInfo taskInfo) {
		List<SubTaskInfo> subTaskInfoList = taskInfo.getSubTaskInfoList().stream().filter(st -> st.getState() == SubTaskState.CREATED).collect(Collectors.toList()); 
		subTaskInfoList.forEach(SubTaskInfo::reinit);
		runExtracting(taskInfo, subTaskInfoList);
	}

	/**
	 * Resets the chosen subtasks, then for a COPY task with a Redshift pool flags each as
	 * truncating and queues a RedshiftTruncatingTask; when update() sees that task COMPLETED it
	 * calls restartSubtask. Without a pool each subtask goes straight to restartSubtask.
	 */
	private void restartTask(TaskInfo taskInfo, List<SubTaskInfo> subTaskInfoList) {
	    DataSource ds = null;
	    if (taskInfo.getTask().getModes().contains(Mode.COPY)) {
	        ds = getRedshiftDataSource(taskInfo.getTask());
        }
        subTaskInfoList.stream().forEach(SubTaskInfo::reset);
		if (ds != null) {
            final DataSource dsRedshift = ds;
		    Consumer<SubTaskInfo> action = (subTaskInfo) -> {
                subTaskInfo.setTruncating(true);
                RedshiftTruncatingTask redshiftTruncatingTask = new RedshiftTruncatingTask(new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
                        subTaskInfo.getSubTask(), dsRedshift, getRedshiftSessionTracking_QueriesComment());
                redshiftTruncatingTask.addObserver(this);
                redshiftUploader.addTask(redshiftTruncatingTask);
            };
            subTaskInfoList.stream().forEach(action);
        } else {
            subTaskInfoList.stream().forEach((sti) -> { restartSubtask(taskInfo, sti); });
        }
	}
	
	/**
	 * Marks the task RESTARTING and clears its stop and delete flags, then restarts only subtasks
	 * in FAILED, STOPPED or COMPLETED state. Subtasks in other states are left as they are, and
	 * with none eligible only a warning is logged while the task stays RESTARTING.
	 */
	void restartTask(TaskInfo taskInfo) {
        Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Restarting task %s...", taskInfo.getTask().getId());
        taskInfo.setState(TaskState.RESTARTING);
        taskInfo.setStopping(false);
        taskInfo.setDeleting(false);
        EnumSet<SubTaskState> allowedState = EnumSet.of(SubTaskState.FAILED, SubTaskState.STOPPED, SubTaskState.COMPLETED);
        List<SubTaskInfo> subTaskInfoList = taskInfo.getSubTaskInfoList().stream().filter(st -> allowedState.contains(st.getState())).collect(Collectors.toList());
        if (!subTaskInfoList.isEmpty()) {
            restartTask(taskInfo, subTaskInfoList);
        } else {
            Log.writeWarning(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Restarting task %s: There are no subtasks in allowed state.", taskInfo.getTask().getId());
        }
    }

	/**
	 * Prepares each subtask for another run on the caller's thread. A subtask that does not sort
	 * or has no order-by column starts from scratch: its unit list is cleared and, for COPY, its
	 * rows in Redshift are deleted. For synchronous LOB extraction in UPLOAD mode it queues one
	 * LOB preparing task per LOB folder and waits up to 120 × 500 ms, 60 seconds, marking the
	 * subtask FAILED if any of them fails. Finally PrepareTask.prepareData runs with a slice count
	 * of 0.
	 */
	private void prepareTask(TaskInfo taskInfo, List<SubTaskInfo> subTaskInfoList) {
        Consumer<SubTaskInfo> action = (sti)->{
            LogWrapper logWrapper = new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId());
            UploadParameters uploadParameters = getUploadParameters(taskInfo.getTask());
            String orderBy = sti.getSubTask().getOrderBy();
            // isUseSorting holds the value set by the previous getExtractingRequest call, because
            // the new request is only built at the end of this action.
            if (!sti.isUseSorting() || orderBy == null || orderBy.isEmpty()) {
                sti.getUnitsInfo().clear();
                if (taskInfo.getTask().getModes().contains(Mode.COPY)) {
                    DataSource ds = getRedshiftDataSource(taskInfo.getTask());
                    if (ds != null) {
                        RedshiftCleaningTask redshiftCleaningTask = new RedshiftCleaningTask(logWrapper, sti.getSubTask(),
                                ds, UploadAction.DELETE, uploadParameters, getRedshiftSessionTracking_QueriesComment());
                        redshiftCleaningTask.addObserver(this);
                        redshiftUploader.addTask(redshiftCleaningTask);
                    }
                }
            }

            if (!sti.isLOBExtractingAsynchronously() && taskInfo.getTask().getModes().contains(Mode.UPLOAD)) {
                List<S3UploadingTaskV2> tasks = new ArrayList<>();
                Consumer<SubTaskLob> actionInner = (subTaskLob) -> {
                    S3UploadingTaskV2 result = S3LOBPrepareTask.getInstanceS3(logWrapper, uploadParameters.getS3Endpoint(), subTaskLob);
                    tasks.add(result);
                    result.addObserver(this);
                    s3Uploader.addS3UploadingTask(result);
                    Log.writeInfo(LogContextType.TASK_LOGGING, subTaskLob.getTaskId(), "Added %s LOB preparing task for folder [%s]", "DELETE", subTaskLob.getFolder());
                };

                sti.getListSubTaskLobInfo().stream().map((subTaskLobInfo) -> subTaskLobInfo.getSubTaskLob()).forEach(actionInner);

                int limiter = 0;
                try {
                    while (limiter < 120 && !tasks.stream().map(subTaskLobInfo -> subTaskLobInfo.getState()).allMatch(processingState -> processingState == ProcessingState.COMPLETED)) {
                        if (tasks.stream()
                                .map(subTaskLobInfo -> subTaskLobInfo.getState())
                                .anyMatch(processingState -> processingState == ProcessingState.FAILED)) {
                            sti.setState(SubTaskState.FAILED);
                            break;
                        }
                        Log.writeTrace("LOB prepare task for UPLOAD mode.");
                        Thread.sleep(500);
                        ++limiter;
                    }
                }
                catch(InterruptedException ex) {
                    logWrapper.writeError(ex);
                }
            }

            PrepareTask prepareTask = new PrepareTask(logWrapper, getExtractingRequest(taskInfo, sti, 0, uploadParameters));
            try {
                prepareTask.prepareData();
            }
            catch (IOException ex) {
                // The subtask is still in the list that the caller passes on to runTask after this
                // method returns.
                sti.setState(SubTaskState.FAILED);
            }
        };
        subTaskInfoList.forEach(action);
    }

	/**
	 * Continues a stopped or failed task: subtasks whose extraction already completed resume
	 * copying and uploading only, while subtasks in FAILED or STOPPED state are prepared and run
	 * again.
	 */
	void resumeTask(TaskInfo taskInfo) {
		List<SubTaskInfo> subTaskExtractingCompletedList = taskInfo.getSubTaskInfoList().stream().filter(st -> st.getExtractingState() == SubTaskState.COMPLETED).collect(Collectors.toList()); 
		taskInfo.setStopping(false);
		subTaskExtractingCompletedList.forEach(SubTaskInfo::reinit);
		runCopying(taskInfo, subTaskExtractingCompletedList);
		runUploading(taskInfo, subTaskExtractingCompletedList);

        EnumSet<SubTaskState> processingStates = EnumSet.of(SubTaskState.FAILED, SubTaskState.STOPPED);
        List<SubTaskInfo> subTaskInfoList = taskInfo.getSubTaskInfoList().stream().filter(st -> processingStates.contains(st.getState())).collect(Collectors.toList());
        prepareTask(taskInfo, subTaskInfoList);
        runTask(taskInfo, subTaskInfoList);
    }

	/**
	 * Copying and uploading are queued before extraction, so units left from an earlier run
	 * continue while the new extraction is being queued.
	 */
	private void runTask(TaskInfo taskInfo, List<SubTaskInfo> subTaskInfoList) {
	    taskInfo.setStopping(false);
		subTaskInfoList.forEach(SubTaskInfo::reinit);
		runCopying(taskInfo, subTaskInfoList);
		runUploading(taskInfo, subTaskInfoList);
		runExtracting(taskInfo, subTaskInfoList);
	}

	/**
	 * For UPLOAD tasks, each unit whose upload is not COMPLETED gets a new S3 uploading task with
	 * state UNKNOWN and attempt 0. For Snowball endpoints, units already uploaded whose copying is
	 * still UNKNOWN are handed back to the SnowballObserver, whose unit callback starts their copy
	 * once it sees the transfer COMPLETED.
	 */
	private void runUploading(TaskInfo taskInfo, List<SubTaskInfo> subTaskInfoList) {
		if (taskInfo.getTask().getModes().contains(Mode.UPLOAD)) {
		    for(SubTaskInfo sti: subTaskInfoList) {
		        List<SubTaskUnitInfo> uploadingUnits = sti.getUnitsInfoStream().filter(u -> u.getUploadingInfo().getState() != ProcessingState.COMPLETED).collect(Collectors.toList());
		        
		        Consumer<SubTaskUnitInfo> action = (subTaskUnitInfo) -> {
                    subTaskUnitInfo.getUploadingInfo().setState(ProcessingState.UNKNOWN);
                    subTaskUnitInfo.getUploadingInfo().setAttempt(0);
                    S3UploadingTaskV2 uploadingTask = addS3UploadingTask(subTaskUnitInfo.getUnit());
                    subTaskUnitInfo.getUploadingInfo().setProcessingTask(uploadingTask);
                };
		        uploadingUnits.forEach(action);

		        S3Endpoint sb = getUploadParameters(taskInfo.getTask()).getS3Endpoint();
		        if (sb.getSnowball() != null) {
		            List<SubTaskUnitInfo> uploadedUnits = sti.getUnitsInfoStream().filter(u -> u.getUploadingInfo().getState() == ProcessingState.COMPLETED && u.getCopyingInfo().getState() == ProcessingState.UNKNOWN).collect(Collectors.toList());
		            uploadedUnits.forEach(u -> watchSnowballTransferring(u, sb));
                }
		    }
		}
	}
	
	/**
	 * Finalizing is queued once the subtask has finished extracting and every unit is both
	 * uploaded and copied, whichever of these comes last: it is called when the extraction
	 * completes, when a unit's copy completes and from runCopying. With no units, both allMatch
	 * calls are true, so a COMPLETED subtask goes straight to finalizing. It is queued only while
	 * the subtask's copying state is not COMPLETED and no finalizing task is held. Returns whether
	 * every unit is done.
	 */
	private boolean startFinalizingTask(TaskInfo taskInfo, SubTaskInfo sti) {
		DataSource ds = taskInfo.getTask().getModes().contains(Mode.COPY) ? getRedshiftDataSource(taskInfo.getTask()) : null;
		// Locking on the SubTaskInfo makes the check of the finalizing task and setProcessingTask
		// one step, so an extraction completion and a unit's copy completion arriving together
		// cannot both queue a finalizer.
		synchronized (sti) {
			boolean allUnitsCompleted = sti.getState() == SubTaskState.COMPLETED
					&& sti.getUnitsInfoStream().allMatch((ui) -> ui.getUploadingInfo() != null && ui.getUploadingInfo().getState() == ProcessingState.COMPLETED)
					&& sti.getUnitsInfoStream().allMatch((ui) -> ui.getCopyingInfo() != null && ui.getCopyingInfo().getState() == ProcessingState.COMPLETED);
			ProcessingInfo finalizingInfo = sti.getFinalizingInfo();
			// A task without COPY mode or without a usable Redshift target never queues a
			// finalizer here, though the method still reports whether all units are done.
			if (allUnitsCompleted && ds != null && finalizingInfo.getProcessingTask() == null && sti.getCopyingState() != SubTaskState.COMPLETED) {
				RedshiftFinalizingTaskV2 redshiftFinalizingTask = new RedshiftFinalizingTaskV2(new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
						sti.getSubTask(), ds, UploadAction.FINALIZE, getUploadParameters(taskInfo.getTask()), getRedshiftSessionTracking_QueriesComment());
				redshiftFinalizingTask.addObserver(this);
				finalizingInfo.setProcessingTask(redshiftFinalizingTask);
				redshiftUploader.addTask(redshiftFinalizingTask);
			}
			return allUnitsCompleted;
		}
	}

	/**
	 * For COPY tasks with a Redshift pool, first tries to finalize each subtask and skips it when
	 * every unit is already done. Otherwise it queues a copying task for each unit that is
	 * uploaded, has finished its Snowball transfer when the endpoint uses Snowball, and has not
	 * completed copying.
	 */
	private void runCopying(TaskInfo taskInfo, List<SubTaskInfo> subTaskInfoList) {
		if (taskInfo.getTask().getModes().contains(Mode.COPY)) {
		    DataSource ds = getRedshiftDataSource(taskInfo.getTask());
		    UploadParameters uploadParameters = getUploadParameters(taskInfo.getTask());
		    if (ds != null) {
		        for(SubTaskInfo sti: subTaskInfoList) {
                    if (startFinalizingTask(taskInfo, sti)) {
                        continue;
                    }

                    S3Endpoint sb = getUploadParameters(taskInfo.getTask()).getS3Endpoint();
                    boolean isSnowball = sb.getSnowball() != null;

                    Predicate<SubTaskUnitInfo> predicateSelectUnitForCopying=(subTaskUnitInfo)->{
                        if(subTaskUnitInfo.getUploadingInfo()!=null && subTaskUnitInfo.getUploadingInfo().getState() == ProcessingState.COMPLETED) {
                            ProcessingInfo info = subTaskUnitInfo.getTransferringInfo();
                            // For a plain S3 endpoint the transfer check is skipped; with
                            // Snowball, a unit uploaded but still transferring is left for
                            // onUnitTransferringDelegate to start its copy.
                            if (
                                    (!isSnowball || (info != null && info.getState() == ProcessingState.COMPLETED)) &&
                                            (subTaskUnitInfo.getCopyingInfo() == null || subTaskUnitInfo.getCopyingInfo().getState() != ProcessingState.COMPLETED)
                                    ) return true;
                        }
                        return false;
                    };

		            List<SubTaskUnitInfo> copyingUnits = sti.getUnitsInfoStream().filter(predicateSelectUnitForCopying).collect(Collectors.toList());
		            Consumer<SubTaskUnitInfo> action = (subTaskUnitInfo) -> {
                        RedshiftCopyingTaskV2 redshiftCopyingTask = new RedshiftCopyingTaskV2(
                                new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
                                sti.getSubTask(),
                                subTaskUnitInfo.getUnit(),
                                uploadParameters, ds, getRedshiftSessionTracking_QueriesComment())
                                .withCopyCommandCountThreshold(dmtInstanceProperties.getCopyCommandCountThreshold())
                                .withStagingTableThreshold(dmtInstanceProperties.getStagingTableCountThreshold());
                        redshiftCopyingTask.addObserver(this);
                        redshiftUploader.addTask(redshiftCopyingTask);
                    };
                    copyingUnits.forEach(action);
                }
            }
		}
	}

	/**
	 * Queues one extracting task per subtask, sets the task STARTING before that and lets TaskInfo
	 * update its state afterwards. A null task or an empty list is a no-op, and any Throwable is
	 * rethrown wrapped in a RuntimeException.
	 */
	private void runExtracting(TaskInfo taskInfo, List<SubTaskInfo> subTaskInfoList) {
	    try {
            if (taskInfo == null) return;

            String taskId = taskInfo.getTask().getId();
            if (!subTaskInfoList.isEmpty()) {
                Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"[%s]: Starting the task (state=%s).", taskId, taskInfo.getState());
            } else {
                Log.writeDebug(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"[%s]: The extracting task in state %s doesn't need to be started.", taskId, taskInfo.getState());
                return;
            }

            taskInfo.setState(TaskState.STARTING);

		    // The slice count defaults to 8 and is replaced by the slices of the first Redshift DB
		    // target when that value is set; a target with 16 slices gives 16.
		    int sliceCount = 8;
		    Endpoints endpoints = taskInfo.getTask().getEndpoints();
		    List<Endpoint> targets = endpoints.getTargets();
		    DbEndpoint targetCluster = (DbEndpoint) targets.stream()
                    .filter(t -> t.getType() == EndpointType.DB && DbEngineType.REDSHIFT == ((DbEndpoint)t).getEngine())
                    .findFirst()
                    .orElse(null);
		    if (targetCluster != null && targetCluster.getSlices() != null) {
		        try {
		            sliceCount = targetCluster.getSlices();
                } catch (NumberFormatException e) {
                }
            }

		    UploadParameters uploadParameters = getUploadParameters(taskInfo.getTask());


		    for(SubTaskInfo sti: subTaskInfoList) {
                // The single Extractor is built from the source endpoint of whichever task reaches
                // this point first; later tasks reuse it as it is.
                if (extractor == null) {
                    Log.writeInfo("Creating extractor instance...");

                    DbEndpoint source = (DbEndpoint)taskInfo.getTask().getEndpoints().getSource();
                    extractor = Extractor.createInstance(dmtInstanceProperties.getVendor(), source, dmtInstanceProperties.getPoolsProperties(), extractorHolder.getStoreObj().getTrustStore(), extractorHolder.getStoreObj().getKeyStore(), dmtInstanceProperties.isExtractorTeradataFastexport(), dmtInstanceProperties.getTeradataCharset());
                    Log.writeInfo("Extractor instance created");
                }

                ExtractingRequest extractingRequest = getExtractingRequest(taskInfo, sti, sliceCount, uploadParameters);
    
                // Upload delegates are wired only for UPLOAD tasks; without that mode the
                // extracted output stays local.
                addExtractingTask(sti, extractingRequest, taskInfo.getTask().getModes().contains(Mode.UPLOAD));
            }
			
			taskInfo.updateTaskState();

			Log.writeDebug(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The task was run: task state=%s; subtask states=%s", taskInfo.getState(), taskInfo.getSubTasksDescription(getInstance().getExtractorName()));
		}
		catch(Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decides sorting and records it on the subtask: NEVER never sorts, SORTING always sorts, and
	 * any other strategy sorts only when the subtask's extract attempt count is not 0. An S3
	 * target with a Snowball job switches the output file size to the Snowball setting.
	 */
	private ExtractingRequest getExtractingRequest(TaskInfo taskInfo, SubTaskInfo subTaskInfo, int sliceCount, UploadParameters uploadParameters) {
	    boolean hasAttemptCount = subTaskInfo.getExtractAttemptCount() != 0;
        boolean useSorting = taskInfo.getTask().getSortingStrategy() != TaskSortingType.NEVER &&
                (taskInfo.getTask().getSortingStrategy() == TaskSortingType.SORTING || hasAttemptCount);
        subTaskInfo.setUseSorting(useSorting);
        boolean useSnowball = uploadParameters.getS3Endpoint() != null && uploadParameters.getS3Endpoint().getSnowball() != null;
        ExtractingRequest result = new ExtractingRequest(
            subTaskInfo.getSubTask(),
            new TargetLocation("", "", "", "", dmtInstanceProperties.getOutputFolder()),
            taskInfo.getTask().getId(),
            sliceCount,
            !useSnowball ? dmtInstanceProperties.getOutFileSize() : dmtInstanceProperties.getSnowballOutFileSize(),
            uploadParameters,
            subTaskInfo.getExtractingProgress(),
            isUseExternalTable(),
            useSorting,
            taskInfo.getTask().isExtractLOBs(),
            dmtInstanceProperties.getSourceTempSchemaName(),
            uploadParameters.getCopyParameters().getNullValueReplacement(),
            dmtInstanceProperties.getRowProcessorCount(),
            dmtInstanceProperties.getRowProcessorBufferSize(),
            getRedshiftSessionTracking_QueriesComment()
        );
        return result;
    }

	/**
	 * Takes copy parameters from the first DB target with the REDSHIFT engine and uploads from the
	 * first S3 target. Missing copy parameters become a default CopyParameters, and a null
	 * NULL-value replacement is filled from the instance properties, or with an empty string when
	 * none are set. Without an S3 target UploadParameters.getStub is used instead of key access.
	 */
	private UploadParameters getUploadParameters(Task task) {
        Endpoints endpoints = task.getEndpoints();
        List<Endpoint> targets = endpoints.getTargets();
        DbEndpoint targetCluster = (DbEndpoint) targets.stream()
                .filter(t -> t.getType() == EndpointType.DB && DbEngineType.REDSHIFT == ((DbEndpoint)t).getEngine())
                .findFirst()
                .orElse(null);
        S3Endpoint s3 = (S3Endpoint) targets.stream().filter(t -> t.getType() == EndpointType.S3).findFirst().orElse(null);
        CopyParameters copyParameters = targetCluster == null || targetCluster.getCopyParameters() == null
                ? new CopyParameters() : targetCluster.getCopyParameters();
        if (Objects.isNull(copyParameters.getNullValueReplacement())) {
            copyParameters.setNullValueReplacement(dmtInstanceProperties == null ? "" : dmtInstanceProperties.getNullValueReplacement());
        }
        UploadParameters uploadParameters = s3 == null
                ? UploadParameters.getStub(copyParameters)
                : UploadParameters.getInstanceByKeyAccess(s3, copyParameters);
        return uploadParameters;
    }

	/**
	 * Exposes the keeper as an Observer so callers can attach it to new TaskInfo objects, as
	 * restart does for loaded ones.
	 */
	public Observer getStorageKeeper() {
		return extractorHolder;
	}

	/**
	 * True before a storage is loaded or after unregistering; the task map accessors below need it
	 * to be false.
	 */
	public boolean isInvalidStorageState() {
        return extractorHolder == null || extractorHolder.getStoreObj() == null;
    }
	
	/**
	 * Direct lookups in the stored task map; each needs a loaded storage.
	 */
	TaskInfo getTaskInfo(String id) {
		return extractorHolder.getStoreObj().getTaskStorage().get(id);
	}
	
	public boolean containsTaskInfo(String id) {
		return extractorHolder.getStoreObj().getTaskStorage().containsKey(id);
	}
	
	/**
	 * Each change to the task map is followed by saveData, so the stored file reflects additions,
	 * removals and clears.
	 */
	public void putTaskInfo(String id, TaskInfo taskInfo) {
		extractorHolder.getStoreObj().getTaskStorage().put(id, taskInfo);
        extractorHolder.saveData();
	}
	
	public void removeTaskInfo(String id) {
		extractorHolder.getStoreObj().getTaskStorage().remove(id);
        extractorHolder.saveData();
    }
	
	public void clearAllTasks() {
		extractorHolder.getStoreObj().getTaskStorage().clear();
        extractorHolder.saveData();
	}
	
	/**
	 * Renews the lease before changing identity, and throws DmtExtractorException when no storage
	 * is loaded.
	 */
	void replaceExtractor(String id, String description) throws DmtExtractorException {
		if (extractorHolder == null || extractorHolder.getStoreObj() == null) throw new DmtExtractorException();
		
		extractorHolder.lease();
		StoreObj storeObj = extractorHolder.getStoreObj();
		storeObj.setExtractorId(id);
		storeObj.setExtractorDescription(description);
		storeObj.setCurrentUtcDate();
	}
	
	/**
	 * Stops extraction and destroys the storage. Whether the agent name is cleared from the
	 * properties is decided from the extractor state read before the keeper is set to null.
	 * Snowball jobs are cancelled only when the observer was created.
	 */
	void unRegisterExtractor() throws DmtInvalidConfigException, DmtExtractorException {
		stopExtractor();
		extractorHolder.getStoreObj().deleteStorages();
		boolean updateStorage = ExtractorInfoKeeper.getAllowedToStore().contains(extractorHolder.getStoreObj().getExtractorState());
		extractorHolder.destroyStorage();
        extractorHolder = null;
		if (updateStorage) this.dmtInstanceProperties.clearAgentName();
        if (snowballObserver != null) {
            this.snowballTransferringFuture.cancel(false);
            this.snowballStatusesFuture.cancel(false);
            this.snowballObserver = null;
        }
	}

	/**
	 * Creates or reopens storage, then stores the agent name in the properties only when the
	 * resulting extractor state is one the keeper allows to store.
	 */
	void registerExtractor(String extractorName, String id, String description, String location) throws DmtInvalidConfigException, DmtExtractorException {
		initStorage(extractorName, id, description, location);
		boolean updateStorage = ExtractorInfoKeeper.getAllowedToStore().contains(extractorHolder.getStoreObj().getExtractorState());
		if (updateStorage) this.dmtInstanceProperties.storeAgentName(extractorName);
	}

	@Deprecated
	public Vendor getVendor() {
		return dmtInstanceProperties.getVendor();
	}
	
	/**
	 * The StoreObj value wins once a storage is loaded; the field matters only before that.
	 */
	public long getOutFileSize() {
		return (extractorHolder != null && extractorHolder.getStoreObj() != null)
				?
				extractorHolder.getStoreObj().getOutFileSize()
				:
				outFileSize;
	}
	
	public void setOutFileSize(long outFileSize) {
		this.outFileSize = outFileSize;
	}
	
	public String getExtractorId() {
		return (extractorHolder != null && extractorHolder.getStoreObj() != null) ? extractorHolder.getStoreObj().getExtractorId() : null;
	}
	
	public String getExtractorName() {
		return (extractorHolder != null && extractorHolder.getStoreObj() != null) ? extractorHolder.getStoreObj().getExtractorName() : null;
	}

	public String getExtractorDescription() {
		return (extractorHolder != null && extractorHolder.getStoreObj() != null) ? extractorHolder.getStoreObj().getExtractorDescription() : null;
	}
	
	/**
	 * UNKNOWN when no storage is loaded.
	 */
	ExtractorState getExtractorState() {
		return (extractorHolder != null && extractorHolder.getStoreObj() != null) ? extractorHolder.getStoreObj().getExtractorState() : ExtractorState.UNKNOWN;
	}
	
	public void setExtractorState(ExtractorState extractorState) {
		extractorHolder.getStoreObj().setExtractorState(extractorState);
	}

	/**
	 * Reports ACTIVE as RUNNING while the extractor or either uploader is active; other stored
	 * states pass through. Both uploaders are dereferenced, so this relies on init having run.
	 */
	ExtractorState retrieveExtractorState() {
		ExtractorState state = getExtractorState();
		if (state == ExtractorState.ACTIVE) {
			return (extractor != null && extractor.isActive()) || s3Uploader.isActive() || redshiftUploader.isActive() ? ExtractorState.RUNNING : ExtractorState.ACTIVE;
		} else {
			return state;
		}
	}

    /**
     * Returns an empty array, not null, when no storage or no messages exist.
     */
    String[] getExtractorStateMessages() {
	    if (extractorHolder == null || extractorHolder.getStoreObj() == null) {
	        return new String[0];
        }
	    List<String> extractorStateMessages = extractorHolder.getStoreObj().getExtractorStateMessages();

	    if (extractorStateMessages == null) {
	        return new String[0];
        } else {
            String[] messages = new String[extractorStateMessages.size()];
            return extractorStateMessages.toArray(messages);
        }
    }

    /**
     * Builds the extracting task, stores it on the subtask and wires the delegates the task calls
     * as output appears. With synchronous LOB extraction the task gets a delegate to start LOB
     * extraction itself; otherwise a LOB extracting task is created and queued now. When
     * uploading, each non-empty object, each unit with id above 0 and each LOB folder gets an S3
     * uploading task as soon as it is produced, so uploading overlaps extraction.
     */
    private void addExtractingTaskV2(SubTaskInfo sti, ExtractingRequest extractingRequest, boolean runS3Uploading) {
        ExtractingTaskV2 task = extractor.createExtractingTask(extractingRequest);
        task.addObserver(this);
        sti.getExtractingInfo().setProcessingTask(task);

        // addLOBExtractingTask also sets the subtask's asynchronous LOB flag, so once a LOB task
        // is added the subtask counts as asynchronous.
        Consumer<LOBExtractingTask> lobExtractingTaskDelegate=(LOBExtractingTask lobTask)-> {addLOBExtractingTask(sti, lobTask);};
        if (!sti.isLOBExtractingAsynchronously()) {
            task.setLOBExtractingTaskDelegate(lobExtractingTaskDelegate);
        } else {
            LOBExtractingTask lobExtractingTask = extractor.createLOBExtractingTask(extractingRequest);
            lobExtractingTaskDelegate.accept(lobExtractingTask);
        }

        if (runS3Uploading) {
            // An object with no files is skipped, so the subtask keeps whatever object it held
            // before.
            Consumer<SubTaskObject> objectDelegate=(value)->{
                if (value.getFiles().length > 0) {
                    sti.setSubTaskObject(value);
                    addS3UploadingTask(value);
                }
            };
            task.setSubTaskObjectDelegate(objectDelegate);

            // A unit id of 0 or less is ignored. The unit is added to the subtask before its
            // upload task is created, so getUnitUploadingInfo finds the entry that holds the task.
            Consumer<SubTaskUnit> registerUnit=(value)->{
                if (value.getUnitId() > 0) {
                    sti.addUnit(value);
                    S3UploadingTaskV2 uploadingTask = addS3UploadingTask(value);
                    sti.getUnitUploadingInfo(value).setProcessingTask(uploadingTask);
                }
            };
            task.setSubTaskUnitDelegate(registerUnit);

            // Each LOB folder is registered on the subtask before its upload task is stored on
            // that LOB's uploading info.
            Consumer<SubTaskLob> lobDelegate=(value)->{
                sti.addSubTaskLob(value);
                sti.getLobUploadingProcessingInfo(value).setProcessingTask(addS3UploadingTask(value));
            };
            task.setSubTaskLobDelegate(lobDelegate);
        }

        // Queued only after all delegates are set, so output produced by the task always finds
        // them.
        extractor.addExtractingTask(task);
    }

    /**
     * Same wiring as addExtractingTaskV2 for the producer-style task, chosen for the NETEZZA
     * vendor and for external-table requests; update() replaces a failed producer with an
     * ExtractingTaskV2 built from the same request.
     */
    private void addExtractingTaskProducer(SubTaskInfo sti, ExtractingRequest extractingRequest, boolean runS3Uploading) {
        ExtractingTaskProducer task = extractor.createExtractingTaskProducer(extractingRequest);
        task.addObserver(this);
        sti.getExtractingInfo().setProcessingTask(task);

        Consumer<LOBExtractingTask> lobExtractingTaskDelegate=(LOBExtractingTask lobTask)-> {addLOBExtractingTask(sti, lobTask);};
        if (!sti.isLOBExtractingAsynchronously()) {
            task.setLOBExtractingTaskDelegate(lobExtractingTaskDelegate);
        } else {
            LOBExtractingTask lobExtractingTask = extractor.createLOBExtractingTask(extractingRequest);
            lobExtractingTaskDelegate.accept(lobExtractingTask);
        }

        if (runS3Uploading) {
            Consumer<SubTaskObject> objectDelegate=(value)->{
                if (value.getFiles().length > 0) {
                    sti.setSubTaskObject(value);
                    addS3UploadingTask(value);
                }
            };
            task.setSubTaskObjectDelegate(objectDelegate);

            Consumer<SubTaskUnit> registerUnit=(value)->{
                if (value.getUnitId() > 0) {
                    sti.addUnit(value);
                    S3UploadingTaskV2 uploadingTask = addS3UploadingTask(value);
                    sti.getUnitUploadingInfo(value).setProcessingTask(uploadingTask);
                }
            };
            task.setSubTaskUnitDelegate(registerUnit);

            Consumer<SubTaskLob> lobDelegate=(value)->{
                sti.addSubTaskLob(value);
                sti.getLobUploadingProcessingInfo(value).setProcessingTask(addS3UploadingTask(value));
            };
            task.setSubTaskLobDelegate(lobDelegate);
        }

        extractor.addExtractingTask(task);
    }

    /**
     * Same wiring for the unsorted task, chosen when neither the vendor, sorting nor external
     * tables select another kind; update() rebuilds a failed unsorted task as a sorted request
     * unless the strategy is NEVER.
     */
    private void addExtractingTaskUnsorted(SubTaskInfo sti, ExtractingRequest extractingRequest, boolean runS3Uploading) {
        ExtractingTaskUnsorted task = extractor.createExtractingTaskUnsorted(extractingRequest);
        task.addObserver(this);
        sti.getExtractingInfo().setProcessingTask(task);

        Consumer<LOBExtractingTask> lobExtractingTaskDelegate=(LOBExtractingTask lobTask)-> {addLOBExtractingTask(sti, lobTask);};
        if (!sti.isLOBExtractingAsynchronously()) {
            task.setLOBExtractingTaskDelegate(lobExtractingTaskDelegate);
        } else {
            LOBExtractingTask lobExtractingTask = extractor.createLOBExtractingTask(extractingRequest);
            lobExtractingTaskDelegate.accept(lobExtractingTask);
        }

        if (runS3Uploading) {
            Consumer<SubTaskObject> objectDelegate=(value)->{
                if (value.getFiles().length > 0) {
                    sti.setSubTaskObject(value);
                    addS3UploadingTask(value);
                }
            };
            task.setSubTaskObjectDelegate(objectDelegate);

            Consumer<SubTaskUnit> registerUnit=(value)->{
                if (value.getUnitId() > 0) {
                    sti.addUnit(value);
                    S3UploadingTaskV2 uploadingTask = addS3UploadingTask(value);
                    sti.getUnitUploadingInfo(value).setProcessingTask(uploadingTask);
                }
            };
            task.setSubTaskUnitDelegate(registerUnit);

            Consumer<SubTaskLob> lobDelegate=(value)->{
                sti.addSubTaskLob(value);
                sti.getLobUploadingProcessingInfo(value).setProcessingTask(addS3UploadingTask(value));
            };
            task.setSubTaskLobDelegate(lobDelegate);
        }

        extractor.addExtractingTask(task);
    }

    /**
     * Chooses the task kind in order: the NETEZZA vendor always gets the producer, then a sorting
     * request gets ExtractingTaskV2, an external-table request the producer, and anything else the
     * unsorted task.
     */
    private void addExtractingTask(SubTaskInfo sti, ExtractingRequest extractingRequest, boolean runS3Uploading) {
        if (dmtInstanceProperties.getVendor() == Vendor.NETEZZA) {
            addExtractingTaskProducer(sti, extractingRequest, runS3Uploading);
        } else if (extractingRequest.isUseSorting()) {
            addExtractingTaskV2(sti, extractingRequest, runS3Uploading);
        } else if (extractingRequest.isUseExternalTable()) {
            addExtractingTaskProducer(sti, extractingRequest, runS3Uploading);
        } else {
            addExtractingTaskUnsorted(sti, extractingRequest, runS3Uploading);
        }
    }

    /**
     * Does nothing when no extractor exists or the task is null. Otherwise the LOB task is stored
     * on the subtask and the subtask is switched to asynchronous LOB extraction before the task is
     * queued on the extractor.
     */
    private void addLOBExtractingTask(SubTaskInfo sti, LOBExtractingTask lobExtractingTask) {
        if (extractor == null || lobExtractingTask == null) {
            return;
        }

        lobExtractingTask.addObserver(this);

        sti.getLOBExtractingInfo().setProcessingTask(lobExtractingTask);
        sti.setLOBExtractingAsynchronously(true);

        Log.writeInfo("Added LOB extracting task for subTask [%s]", sti.getSubTask().getId());

        extractor.addExtractingTask(lobExtractingTask);
    }

    /**
     * Per-subtask local deletion on the controller executor; observing it lets update() move the
     * subtask to DELETING and then DELETED.
     */
    private void startDeletingTask(TaskInfo taskInfo, SubTaskInfo sti) {
            DeletingTask deletingTask = createDeletingTask(taskInfo, sti, null);
            deletingTask.addObserver(this);
            Log.writeInfo("Delete results action for subTask [%s]", taskInfo.getTask().getId());
            executor.submit(deletingTask);
    }

	/**
	 * A null subtask or unit becomes a null subtask id or unit folder argument to DeletingTask.
	 */
	private DeletingTask createDeletingTask(TaskInfo taskInfo, SubTaskInfo subTaskInfo, SubTaskUnitInfo subTaskUnitInfo) {
		DeletingTask result = new DeletingTask(
				new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
				dmtInstanceProperties.getOutputFolder(), 
				getInstance().getExtractorName(), 
				taskInfo.getTask().getId(), 
				subTaskInfo != null ? subTaskInfo.getSubTask().getId() : null, 
				subTaskUnitInfo != null ? subTaskUnitInfo.getUnit().getUnitFolder() : null
		);
		return result;
	}

	/**
	 * Uploads take the Snowball path by default; the per-unit cleanup after copying is the caller
	 * that passes false instead.
	 */
	private S3UploadingTaskV2 addS3UploadingTask(SubTaskFolders subTaskType) {
		return addS3UploadingTask(subTaskType, true);
	}

    /**
     * Dispatches on the concrete SubTaskFolders type and returns the queued task, or null for a
     * null argument or any other type. The task is looked up from the subtask id, so the subtask
     * must be in storage, and the upload is queued with a timeout of 0.
     */
    private S3UploadingTaskV2 addS3UploadingTask(SubTaskFolders subTaskType, boolean useSnowball) {
        if (subTaskType != null) {
            LogWrapper logWrapper = new LogWrapper(LogContextType.TASK_LOGGING, subTaskType.getTaskId());
            Task task = getTask(subTaskType.getSubTaskId());
            UploadParameters uploadParameters = getUploadParameters(task);

            if (subTaskType instanceof SubTaskObject) {
                return processObjectOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskObject)subTaskType, UploadAction.UPLOAD, 0);
            } else if (subTaskType instanceof SubTaskProperty) {
                return processPropertyOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskProperty)subTaskType, UploadAction.UPLOAD, 0);
            } else if (subTaskType instanceof SubTaskUnit) {
                return processUnitOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskUnit)subTaskType, UploadAction.UPLOAD, 0);
            } else if (subTaskType instanceof SubTaskLob) {
                return processLobOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskLob)subTaskType, task.isKeepFilesOnLocal(), UploadAction.UPLOAD, 0);
            }
        }
        return null;
    }

	private S3UploadingTaskV2 addS3DeletingTask(SubTaskFolders subTaskType) {
        return addS3DeletingTask(subTaskType, true);
    }

    /**
     * Mirror of the uploading dispatch with the DELETE action; the callers in this class ignore
     * the returned task.
     */
    private S3UploadingTaskV2 addS3DeletingTask(SubTaskFolders subTaskType, boolean useSnowball) {
        if (subTaskType != null) {
            LogWrapper logWrapper = new LogWrapper(LogContextType.TASK_LOGGING, subTaskType.getTaskId());
            Task task = getTask(subTaskType.getSubTaskId());
            UploadParameters uploadParameters = getUploadParameters(task);

            if (subTaskType instanceof SubTaskObject) {
                return processObjectOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskObject)subTaskType, UploadAction.DELETE, 0);
            } else if (subTaskType instanceof SubTaskProperty) {
                return processPropertyOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskProperty)subTaskType, UploadAction.DELETE, 0);
            } else if (subTaskType instanceof SubTaskUnit) {
                return processUnitOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskUnit)subTaskType, UploadAction.DELETE, 0);
            } else if (subTaskType instanceof SubTaskLob) {
                return processLobOnS3(logWrapper, uploadParameters, useSnowball, (SubTaskLob)subTaskType, task.isKeepFilesOnLocal(), UploadAction.DELETE, 0);
            }
        }
        return null;
    }

    /**
     * Uses the Snowball variant only when asked to and the endpoint has a Snowball job, and then
     * registers the endpoint with the observer, creating it and its jobs on first use. In both
     * cases the controller observes the task, so its RUNNING and end states lock and unlock the
     * appliance in update().
     */
    private S3UploadingTaskV2 processObjectOnS3(LogWrapper logWrapper, UploadParameters uploadParameters, boolean useSnowball, SubTaskObject subTaskObject, UploadAction action, long timeout) {
        S3Endpoint endpoint = uploadParameters.getS3Endpoint();
        S3UploadingTaskV2 result;
        if (useSnowball && endpoint.getSnowball() != null ) {
            result = action == UploadAction.UPLOAD
                ? S3ObjectUploadingTask.getInstanceSnowball(logWrapper, endpoint, subTaskObject)
                : S3ObjectDeletingTask.getInstanceSnowball(logWrapper, endpoint, subTaskObject);
            getSnowballObserver().register(endpoint);
        } else {
            result = action == UploadAction.UPLOAD
                ? S3ObjectUploadingTask.getInstanceS3(logWrapper, endpoint, subTaskObject)
                : S3ObjectDeletingTask.getInstanceS3(logWrapper, endpoint, subTaskObject);
        }
        result.addObserver(this);
        s3Uploader.addS3UploadingTask(result, timeout);
        logWrapper.writeInfo("Added '%s' uploading task for files [%s] (%s)", action.toString(), Stream.of(subTaskObject.getFiles()).collect(Collectors.joining(",")), subTaskObject.getSubTaskName());
        return result;
    }

    /**
     * Same choice for a single key-value object such as the statistics marker; the log line names
     * the key instead of a file list.
     */
    private S3UploadingTaskV2 processPropertyOnS3(LogWrapper logWrapper, UploadParameters uploadParameters, boolean useSnowball, SubTaskProperty subTaskProperty, UploadAction action, long timeout) {
        S3Endpoint endpoint = uploadParameters.getS3Endpoint();
        S3UploadingTaskV2 result;
        if (useSnowball && endpoint.getSnowball() != null ) {
            result = action == UploadAction.UPLOAD
                ? S3ObjectUploadingTask.getInstanceSnowball(logWrapper, endpoint, subTaskProperty)
                : S3ObjectDeletingTask.getInstanceSnowball(logWrapper, endpoint, subTaskProperty);
            getSnowballObserver().register(endpoint);
        } else {
            result = action == UploadAction.UPLOAD
                ? S3ObjectUploadingTask.getInstanceS3(logWrapper, endpoint, subTaskProperty)
                : S3ObjectDeletingTask.getInstanceS3(logWrapper, endpoint, subTaskProperty);
        }
        result.addObserver(this);
        s3Uploader.addS3UploadingTask(result, timeout);
        logWrapper.writeInfo("Added '%s' uploading task for files [%s] (%s)", action.toString(), subTaskProperty.getKey(), subTaskProperty.getSubTaskName());
        return result;
    }

	/**
	 * Unit uploads also carry the copy parameters' mandatory flag into the uploading task;
	 * deletions do not take it.
	 */
	private S3UploadingTaskV2 processUnitOnS3(LogWrapper logWrapper, UploadParameters uploadParameters, boolean useSnowball, SubTaskUnit subTaskUnit, UploadAction action, long timeout) {
		S3Endpoint endpoint = uploadParameters.getS3Endpoint();
		boolean mandatory = uploadParameters.getCopyParameters().isMandatory();
        S3UploadingTaskV2 result;
        if (useSnowball && endpoint.getSnowball() != null ) {
            result = action == UploadAction.UPLOAD
                ? S3UnitUploadingTask.getInstanceSnowball(logWrapper, endpoint, subTaskUnit, mandatory)
                : S3UnitDeletingTask.getInstanceSnowball(logWrapper, endpoint, subTaskUnit);
            getSnowballObserver().register(endpoint);
        } else {
            result = action == UploadAction.UPLOAD
                ? S3UnitUploadingTask.getInstanceS3(logWrapper, endpoint, subTaskUnit, mandatory)
                : S3UnitDeletingTask.getInstanceS3(logWrapper, endpoint, subTaskUnit);
        }
        result.addObserver(this);
		s3Uploader.addS3UploadingTask(result, timeout);
		logWrapper.writeInfo("Added '%s' uploading task for unit [%s] (%s)", action.toString(), subTaskUnit.getUnitFolder(), subTaskUnit.getSubTaskName());
		return result;
	}
	
    /**
     * LOB uploads carry keepFilesOnLocal into the task; LOB deletions do not take it.
     */
    private S3UploadingTaskV2 processLobOnS3(LogWrapper logWrapper, UploadParameters uploadParameters, boolean useSnowball, SubTaskLob subTaskLob, boolean keepFilesOnLocal, UploadAction action, long timeout) {
        S3Endpoint endpoint = uploadParameters.getS3Endpoint();
        S3UploadingTaskV2 result;
        if (useSnowball && uploadParameters.getS3Endpoint().getSnowball() != null ) {
            result = action == UploadAction.UPLOAD
                ? S3LOBUploadingTask.getInstanceSnowball(logWrapper, endpoint, subTaskLob, keepFilesOnLocal)
                : S3LOBDeletingTask.getInstanceSnowball(logWrapper, endpoint, subTaskLob);
            getSnowballObserver().register(endpoint);
        } else {
            result = action == UploadAction.UPLOAD
                ? S3LOBUploadingTask.getInstanceS3(logWrapper, endpoint, subTaskLob, keepFilesOnLocal)
                : S3LOBDeletingTask.getInstanceS3(logWrapper, endpoint, subTaskLob);
        }
        result.addObserver(this);
        s3Uploader.addS3UploadingTask(result, timeout);
        logWrapper.writeInfo("Added '%s' uploading task for LOB folder [%s] (%s)", action.toString(), subTaskLob.getFolder(), subTaskLob.getSubTaskName());
        return result;
    }

    /**
     * Runs on the executor after a unit upload in tasks without COPY. Only when the subtask's
     * overall uploading state is COMPLETED does it upload statistic.json with "{ }" under the
     * agent, task and subtask folders, built the same way as in deleteSubTaskStatistic.
     */
    private void markUploadedSubTask(SubTaskInfo sti) {
	    Runnable runnable = () -> {
            SubTaskState modeState = sti.getUploadingState();
            if (modeState == SubTaskState.COMPLETED) {
                String[] folders = Stream.of(
                        sti.getSubTask().getAgentName(),
                        getTask(sti.getSubTask().getId()).getId(),
                        sti.getSubTask().getId()
                )
                .filter(string -> string != null && !string.isEmpty())
                .map(String::toLowerCase)
                .toArray(String[]::new);
                addS3UploadingTask(new SubTaskProperty(
                        new TargetLocation("", "", "", "", dmtInstanceProperties.getOutputFolder()).getLocation(),
                        folders,
                        SUB_TASK_STATISTIC_FILE_NAME,
                        "{ }")
                );
            }
        };
        executor.submit(runnable);
    }

    /**
     * Queues a Redshift copy for one uploaded unit when the task has COPY mode, a Redshift pool
     * exists, the task is not terminated and the unit's copying state is still UNKNOWN. The task
     * is stored on the unit's copying info so stopTask and later events can reach it.
     */
    private void startCopyingTask(SubTaskUnitInfo stUnitInfo) {
        SubTaskUnit unit = stUnitInfo.getUnit();
        TaskInfo taskInfo = getTaskInfoBySubTaskId(unit.getSubTaskId());
        Task task = taskInfo.getTask();
        SubTaskInfo sti = getSubTaskInfo(unit.getSubTaskId());
        if (task.getModes().contains(Mode.COPY)) {
            DataSource ds = getRedshiftDataSource(task);
            ProcessingInfo unitCopyingInfo = sti.getUnitCopyingInfo(unit);
            if (unitCopyingInfo.getState() == ProcessingState.UNKNOWN) {
                UploadParameters uploadParameters = getUploadParameters(task);
                if (ds != null && !taskInfo.isTerminated()) {
                    RedshiftCopyingTaskV2 redshiftCopyingTask = new RedshiftCopyingTaskV2(new LogWrapper(LogContextType.TASK_LOGGING, taskInfo.getTask().getId()),
                            getSubTask(unit.getSubTaskId()), unit,
                            uploadParameters, ds, getRedshiftSessionTracking_QueriesComment())
                            .withCopyCommandCountThreshold(dmtInstanceProperties.getCopyCommandCountThreshold())
                            .withStagingTableThreshold(dmtInstanceProperties.getStagingTableCountThreshold());
                    redshiftCopyingTask.addObserver(this);
                    unitCopyingInfo.setProcessingTask(redshiftCopyingTask);
                    redshiftUploader.addTask(redshiftCopyingTask);
                }
            }
        }
    }

    /**
     * Creates the observer on first use with two callbacks and starts two jobs: transfer progress
     * every checkAwsSnowballStatePeriod minutes after an initial 1, and appliance statuses every
     * checkLocalSnowballStatePeriod seconds after an initial 15. Later calls return the same
     * observer.
     */
    private SnowballObserver getSnowballObserver() {
        if (snowballObserver == null) {
            // Called with a unit's transfer info. Once it is COMPLETED, a deleting subtask queues
            // S3 deletes of its object and units, and any other subtask that is not stopping
            // starts copying that unit; the function returns true on COMPLETED and false
            // otherwise.
            Function<SubTaskUnitInfo, Boolean> onUnitTransferringDelegate = (stUnitInfo) -> {
                if (stUnitInfo.getTransferringInfo().getState() == ProcessingState.COMPLETED) {
                    String subTaskId = stUnitInfo.getUnit().getSubTaskId();
                    SubTaskInfo sti = getSubTaskInfo(subTaskId);
                    if (!sti.isStopping()) {
                        if (sti.isDeleting()) {
                            addS3DeletingTask(sti.getSubTaskObject());
                            sti.getUnitsInfoStream().forEach((ui) -> { addS3DeletingTask(ui.getUnit()); });
                        } else {
                            startCopyingTask(stUnitInfo);
                        }
                    }
                    return true;
                }
                return false;
            };
            // For a LOB folder, COMPLETED queues S3 deletes only for a deleting subtask and
            // returns true; otherwise it returns true when the folder holds no LOBs, a count of 0
            // or less.
            Function<SubTaskLobInfo, Boolean> onLobTransferringDelegate = (stLobInfo) -> {
                if (stLobInfo.getTransferringInfo().getState() == ProcessingState.COMPLETED) {
                    String subTaskId = stLobInfo.getSubTaskLob().getSubTaskId();
                    SubTaskInfo sti = getSubTaskInfo(subTaskId);
                    if (sti.isDeleting()) {
                        sti.getListSubTaskLobInfo().stream().filter(Objects::nonNull).forEach((ui) -> { addS3DeletingTask(ui.getSubTaskLob()); });
                    }
                    return true;
                }
                return stLobInfo.getSubTaskLob().getCount() <= 0;
            };

            snowballObserver = SnowballObserver.getInstance(onUnitTransferringDelegate, onLobTransferringDelegate);
            Log.writeDebug("SnowballObserver was initialized.");

            snowballTransferringFuture = executor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        snowballObserver.checkTransferringProgress();
                    }
                    catch (Throwable t) {
                        Log.writeError("DmtResourceController: Unknown error in snowballTransferringTask.", t);
                    }
                }
            }, 1, dmtInstanceProperties.getCheckAwsSnowballStatePeriod(), TimeUnit.MINUTES);

            snowballStatusesFuture = executor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        Function<Task, S3Endpoint> mapper = (task) -> {
                            if (task.getEndpoints() == null || task.getEndpoints().getTargets() == null) {
                                return null;
                            }
                            return (S3Endpoint) task.getEndpoints().getTargets().stream()
                                .filter(e -> e.getType() == EndpointType.S3)
                                .findFirst()
                                .orElse(null);
                        };
                        // Only tasks not DELETED count; their first S3 target is collected into a
                        // set, so an endpoint shared by several tasks is passed once when
                        // S3Endpoint equality treats them as equal.
                        Set<S3Endpoint> activeEndpoints=extractorHolder.getStoreObj().getTaskStorage().values()
                            .stream()
                            .filter(taskInfo->taskInfo.getState() != TaskState.DELETED)
                            .map(taskInfo -> taskInfo.getTask())
                            .map(mapper)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                        snowballObserver.collectSnowballStatuses(activeEndpoints);
                    }
                    catch (Throwable t) {
                        Log.writeError("DmtResourceController: Unknown error in snowballStatusesTask.", t);
                    }
                }
            }, 15, dmtInstanceProperties.getCheckLocalSnowballStatePeriod(), TimeUnit.SECONDS);
        }
        return snowballObserver;
    }

    /**
     * An empty list until a Snowball endpoint has been used.
     */
    List<SnowballStatus> getSnowballsStatuses() {
        if (snowballObserver == null) {
            return new ArrayList<>();
        } else {
            return snowballObserver.getSnowballStatuses();
        }
    }

    /**
     * Hands an uploaded unit to the observer, whose progress job later calls
     * onUnitTransferringDelegate for it.
     */
    private void watchSnowballTransferring(SubTaskUnitInfo stUnitInfo, S3Endpoint endpoint) {
        Log.writeDebug("Waiting for transferring of Snowball %s (%s)...", endpoint.getSnowball().getJobName(), stUnitInfo.getUnit());
        getSnowballObserver().observe(stUnitInfo, endpoint);
    }

    private void watchSnowballTransferring(SubTaskLobInfo stLobInfo, S3Endpoint endpoint) {
        Log.writeDebug("Waiting for transferring of Snowball %s (%s)...", endpoint.getSnowball().getJobName(), stLobInfo.getSubTaskLob());
        getSnowballObserver().observe(stLobInfo, endpoint);
    }

    /**
     * update() locks the appliance when a Snowball upload reports RUNNING and unlocks it on each
     * end state.
     */
    private void lockSnowballAppliance(S3UploadingTaskV2 task, S3Endpoint endpoint) {
        getSnowballObserver().lockAppliance(task, endpoint);
    }

    private void unlockSnowballAppliance(S3UploadingTaskV2 task, S3Endpoint endpoint) {
	    getSnowballObserver().unlockAppliance(task, endpoint);
    }

    /**
     * Asks the Snowball service for the job state using the S3 endpoint's region and credentials;
     * null when the task has no S3 endpoint or no Snowball job.
     */
    private JobState getJobState(TaskInfo ti) {
	    S3Endpoint endpoint = getUploadParameters(ti.getTask()).getS3Endpoint();
	    if (endpoint != null && endpoint.getSnowball() != null) {
	        JobState jobState = SnowballTools.getJobState(endpoint.getRegion(), endpoint.getCredentials().getAccessKeyId(), endpoint.getCredentials().getSecretAccessKey(), endpoint.getSnowball().getJobId());
	        return jobState;
        }
	    return null;
    }

    /**
     * True only when the service reports WithCustomer; the null state of a task without Snowball
     * gives false.
     */
    boolean isSnowballWithCustomer(TaskInfo ti) {
	    return getJobState(ti) == JobState.WithCustomer;
    }

	/**
	 * Single callback for every observed task, dispatched on the concrete class; more specific
	 * classes are checked before S3UploadingTaskV2, so each task is handled by the first matching
	 * branch only. Each branch maps the event back to its TaskInfo and SubTaskInfo by subtask id,
	 * records state and timing, and on end states clears the processing task, retries within
	 * TOTAL_ATTEMPTS or starts the next stage. Any Throwable is logged rather than passed back to
	 * the notifying task.
	 */
	@Override
	public void update(Observable observable, Object arg) {
        try {
            if (observable instanceof ExtractingTaskV2) {
                ExtractingTaskV2 extractingTask = (ExtractingTaskV2) observable;
                ProcessingState extractingState = extractingTask.getState();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(extractingTask.getSubTaskId());
                SubTaskInfo sti = getSubTaskInfo(extractingTask.getSubTaskId());
                ProcessingInfo extractingInfo = sti.getExtractingInfo();
                long elapsedTime = sti.updateAndGetExtractingProcessingTime();
                sti.updateExtractingInfo(extractingState, extractingTask.getExtractingProgress(), elapsedTime, extractingTask.getExceptionMessage(), extractingTask.isExtractingLOBs(), extractingTask.getLobCount());

                // Completion clears the task reference and queues finalizing when every unit is
                // already uploaded and copied.
                if (extractingState == ProcessingState.COMPLETED) {
                    extractingInfo.setProcessingTask(null);
                    startFinalizingTask(taskInfo, sti);
                } else if (extractingState == ProcessingState.STOPPED) {
                    extractingInfo.setProcessingTask(null);
                } else if (extractingState == ProcessingState.FAILED) {
                    if (!taskInfo.isTerminated()) {
                        ExtractingRequest extractingRequest = extractingTask.getExtractingRequest();
                        // With SORTING_AFTER_FAIL, the first failure (attempt 1) of an unsorted
                        // request switches to a new sorted request with attempt reset to 0,
                        // keeping the target, slice count and upload parameters; later failures
                        // fall through to the normal retry rule.
                        if (
                                taskInfo.getTask().getSortingStrategy() == TaskSortingType.SORTING_AFTER_FAIL &&
                                        !extractingRequest.isUseSorting() &&
                                        extractingInfo.getAttempt() == 1
                                ) {
                            extractingInfo.setState(ProcessingState.RUNNING);
                            extractingInfo.setAttempt(0);
                            sti.setUseSorting(true);
                            ExtractingRequest sortedExtractingRequest = new ExtractingRequest(
                                    sti.getSubTask(),
                                    extractingRequest.getTargetLocation(),
                                    taskInfo.getTask().getId(),
                                    extractingRequest.getSliceCount(),
                                    dmtInstanceProperties.getOutFileSize(),
                                    extractingRequest.getUploadParameters(),
                                    sti.getExtractingProgress(),
                                    isUseExternalTable(),
                                    true,
                                    taskInfo.getTask().isExtractLOBs(),
                                    dmtInstanceProperties.getSourceTempSchemaName(),
                                    extractingRequest.getUploadParameters().getCopyParameters().getNullValueReplacement(),
                                    dmtInstanceProperties.getRowProcessorCount(),
                                    dmtInstanceProperties.getRowProcessorBufferSize(),
                                    getRedshiftSessionTracking_QueriesComment()
                            );
                            addExtractingTaskV2(sti, sortedExtractingRequest, taskInfo.getTask().getModes().contains(Mode.UPLOAD));
                        } else if (extractingInfo.getAttempt() < TOTAL_ATTEMPTS && (
                                extractingTask.getException() instanceof SQLRecoverableException
                                        || extractingTask.getException() instanceof DmtRecoverableException
                        )) {
                            // A recoverable SQL or agent error re-runs the same task object after
                            // init, delayed by RERUN_TIMEOUT, while the attempt count is below 10;
                            // any other error, or an attempt count that has reached 10, ends
                            // extraction with no task held.
                            extractingTask.init();
                            extractingInfo.setState(ProcessingState.RUNNING);
                            extractor.addExtractingTask(extractingTask, RERUN_TIMEOUT);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Extracting. Attempt #%d.", extractingInfo.getAttempt());
                        } else {
                            extractingInfo.setProcessingTask(null);
                            if (extractingInfo.getAttempt() >= TOTAL_ATTEMPTS) {
                                Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The number of attempts to restart 'Extracting' for subtask %s has been exhausted.", extractingTask.getSubTaskId());
                            }
                        }
                    } else {
                        extractingInfo.setProcessingTask(null);
                    }
                }

                // With synchronous LOB extraction, once extraction holds no task its pending LOB
                // uploads are flagged do-not-track.
                if (!sti.isLOBExtractingAsynchronously() && extractingInfo.getProcessingTask() == null) {
                    setDoNotTrack4LOBUploading(sti);
                }
            } else if (observable instanceof ExtractingTaskProducer) {
                ExtractingTaskProducer extractingTask = (ExtractingTaskProducer) observable;
                ProcessingState extractingState = extractingTask.getState();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(extractingTask.getSubTaskId());
                SubTaskInfo sti = getSubTaskInfo(extractingTask.getSubTaskId());
                ProcessingInfo extractingInfo = sti.getExtractingInfo();
                long elapsedTime = sti.updateAndGetExtractingProcessingTime();
                sti.updateExtractingInfo(extractingState, extractingTask.getExtractingProgress(), elapsedTime, extractingTask.getExceptionMessage(), extractingTask.isExtractingLOBs(), 0);

                if (extractingState == ProcessingState.COMPLETED) {
                    extractingInfo.setProcessingTask(null);
                    startFinalizingTask(taskInfo, sti);
                } else if (extractingState == ProcessingState.STOPPED) {
                    extractingInfo.setProcessingTask(null);
                } else if (extractingState == ProcessingState.FAILED) {
                    // A failed producer is replaced by an ExtractingTaskV2 built from the same
                    // request, with attempt reset to 0 and no attempt limit here; for a terminated
                    // task only the reference is dropped.
                    if (!taskInfo.isTerminated()) {
                        extractingInfo.setAttempt(0);
                        addExtractingTaskV2(sti, extractingTask.getExtractingRequest(), taskInfo.getTask().getModes().contains(Mode.UPLOAD));
                    } else {
                        extractingInfo.setProcessingTask(null);
                    }
                }

                if (!sti.isLOBExtractingAsynchronously() && extractingInfo.getProcessingTask() == null) {
                    setDoNotTrack4LOBUploading(sti);
                }
            } else if (observable instanceof ExtractingTaskUnsorted) {
                ExtractingTaskUnsorted extractingTask = (ExtractingTaskUnsorted) observable;
                ProcessingState extractingState = extractingTask.getState();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(extractingTask.getSubTaskId());
                SubTaskInfo sti = getSubTaskInfo(extractingTask.getSubTaskId());
                ProcessingInfo extractingInfo = sti.getExtractingInfo();
                long elapsedTime = sti.updateAndGetExtractingProcessingTime();
                sti.updateExtractingInfo(extractingState, extractingTask.getExtractingProgress(), elapsedTime, extractingTask.getExceptionMessage(), extractingTask.isExtractingLOBs(), 0);

                if (extractingState == ProcessingState.COMPLETED) {
                    extractingInfo.setProcessingTask(null);
                    startFinalizingTask(taskInfo, sti);
                } else if (extractingState == ProcessingState.STOPPED) {
                    extractingInfo.setProcessingTask(null);
                } else if (extractingState == ProcessingState.FAILED) {
                    if (!taskInfo.isTerminated()) {
                        ExtractingRequest extractingRequest = extractingTask.getExtractingRequest();
                        // Unless sorting is NEVER, a failed unsorted extraction is rebuilt as a
                        // sorted request and run as an ExtractingTaskV2; the attempt count is not
                        // reset on this path.
                        if (taskInfo.getTask().getSortingStrategy() != TaskSortingType.NEVER) {
                            extractingInfo.setState(ProcessingState.RUNNING);
                            ExtractingRequest sortedExtractingRequest = new ExtractingRequest(
                                    sti.getSubTask(),
                                    extractingRequest.getTargetLocation(),
                                    taskInfo.getTask().getId(),
                                    extractingRequest.getSliceCount(),
                                    dmtInstanceProperties.getOutFileSize(),
                                    extractingRequest.getUploadParameters(),
                                    sti.getExtractingProgress(),
                                    isUseExternalTable(),
                                    true,
                                    taskInfo.getTask().isExtractLOBs(),
                                    dmtInstanceProperties.getSourceTempSchemaName(),
                                    extractingRequest.getUploadParameters().getCopyParameters().getNullValueReplacement(),
                                    dmtInstanceProperties.getRowProcessorCount(),
                                    dmtInstanceProperties.getRowProcessorBufferSize(),
                                    getRedshiftSessionTracking_QueriesComment()
                            );
                            addExtractingTaskV2(sti, sortedExtractingRequest, taskInfo.getTask().getModes().contains(Mode.UPLOAD));
                        } else if (extractingInfo.getAttempt() < TOTAL_ATTEMPTS && (
                                extractingTask.getException() instanceof SQLRecoverableException
                                        || extractingTask.getException() instanceof DmtRecoverableException
                        )) {
                            extractingTask.init();
                            extractingInfo.setState(ProcessingState.RUNNING);
                            extractor.addExtractingTask(extractingTask, RERUN_TIMEOUT);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Extracting. Attempt #%d.", extractingInfo.getAttempt());
                        } else {
                            extractingInfo.setProcessingTask(null);
                            if (extractingInfo.getAttempt() >= TOTAL_ATTEMPTS) {
                                Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The number of attempts to restart 'Extracting' for subtask %s has been exhausted.", extractingTask.getSubTaskId());
                            }
                        }
                    }
                }

                if (!sti.isLOBExtractingAsynchronously() && extractingInfo.getProcessingTask() == null) {
                    setDoNotTrack4LOBUploading(sti);
                }
            } else if (observable instanceof LOBExtractingTask) {
                LOBExtractingTask lobExtractingTask = (LOBExtractingTask) observable;
                ProcessingState extractingState = lobExtractingTask.getState();
                SubTaskInfo sti = getSubTaskInfo(lobExtractingTask.getSubTaskId());
                ProcessingInfo lobExtractingInfo = sti.getLOBExtractingInfo();
                long elapsedTime = sti.updateAndGetLobExtractingProcessingTime();
                sti.updateLOBExtractingInfo(extractingState, lobExtractingTask.getExtractingProgress(), elapsedTime);
                // Any end state clears the LOB task and flags pending LOB uploads do-not-track;
                // LOB extraction is not retried here.
                if (extractingState == ProcessingState.COMPLETED || extractingState == ProcessingState.STOPPED || extractingState == ProcessingState.FAILED) {
                    lobExtractingInfo.setProcessingTask(null);
                    setDoNotTrack4LOBUploading(sti);
                }
            } else if (observable instanceof DeletingTask) {
                DeletingTask deletingTask = (DeletingTask) observable;
                ProcessingState deletingState = deletingTask.getState();
                SubTaskInfo sti = getSubTaskInfo(deletingTask.getSubTaskId());
                // Only RUNNING and COMPLETED change the subtask; a failed deletion leaves its
                // state as it was.
                if (deletingState == ProcessingState.RUNNING) {
                    sti.setState(SubTaskState.DELETING);
                } else if (deletingState == ProcessingState.COMPLETED) {
                    sti.setState(SubTaskState.DELETED);
                }
            } else if (observable instanceof S3UnitUploadingTask) {
                S3UnitUploadingTask s3UploadingTask = (S3UnitUploadingTask) observable;

                SubTaskUnit unit = s3UploadingTask.getSubTaskUnit();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(unit.getSubTaskId());
                Task task = taskInfo.getTask();
                S3Endpoint endpoint = getUploadParameters(task).getS3Endpoint();
                SubTaskInfo sti = getSubTaskInfo(unit.getSubTaskId());
                SubTaskUnitInfo stui = sti.getUnitInfo(unit);

                ProcessingState upState = s3UploadingTask.getState();
                ProcessingInfo unitUploadingInfo = sti.getUnitUploadingInfo(unit);
                long elapsedTime = sti.updateAndGetUploadingProcessingTime();

                sti.updateUnitUploadingInfo(unit, upState, s3UploadingTask.getProgress(), elapsedTime);

                // RUNNING locks the Snowball appliance. COMPLETED frees the task, deletes the
                // unit's local files unless kept, then either watches the Snowball transfer or,
                // for COPY tasks, starts copying at once. FAILED re-initialises and re-queues the
                // same task after RERUN_TIMEOUT while attempts stay below 10. STOPPED frees the
                // task and the appliance.
                switch (upState) {
                case RUNNING:
                    if (s3UploadingTask.isSnowball()) {
                        lockSnowballAppliance(s3UploadingTask, endpoint);
                    }
                    break;
                case COMPLETED:
                    unitUploadingInfo.setProcessingTask(null);
                    if (!taskInfo.getTask().isKeepFilesOnLocal()) {
                        deleteSubTaskResultFS(taskInfo, sti, stui, taskInfo.getTask().isKeepFilesOnLocal());
                    }
                    if (s3UploadingTask.isSnowball()) {
                        unlockSnowballAppliance(s3UploadingTask, endpoint);
                        watchSnowballTransferring(sti.getUnitInfo(unit), endpoint);
                    } else {
                        if (task.getModes().contains(Mode.COPY)) {
                            startCopyingTask(sti.getUnitInfo(unit));
                        }
                    }
                    // Checked after each unit, because this unit may be the last one the subtask
                    // was waiting for.
                    deleteSubTaskResultAfterUpload(taskInfo, sti, stui);
                    if (!task.getModes().contains(Mode.COPY)) {
                        // Only tasks without COPY write the statistics marker after a unit upload.
                        markUploadedSubTask(sti);
                    }
                    break;
                case FAILED:
                    if (s3UploadingTask.isSnowball()) {
                        unlockSnowballAppliance(s3UploadingTask, endpoint);
                    }
                    if (!taskInfo.isTerminated()) {
                        if (unitUploadingInfo.getAttempt() < TOTAL_ATTEMPTS) {
                            s3UploadingTask.init();
                            unitUploadingInfo.setState(ProcessingState.RUNNING);
                            s3Uploader.addS3UploadingTask(s3UploadingTask, RERUN_TIMEOUT);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Uploading to Redshift. Attempt #%d, unit %s.", unitUploadingInfo.getAttempt(), unit.getUnitName());
                        } else {
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The number of attempts to restart 'UploadingToS3' task for unit %s has been exhausted.", unit.getUnitName());
                            unitUploadingInfo.setProcessingTask(null);
                            // After the last upload attempt, a COPY task marks the unit's copy
                            // FAILED with a message, since no copy can start without the uploaded
                            // files.
                            if (task.getModes().contains(Mode.COPY)) {
                                ProcessingInfo unitCopyingInfo = sti.getUnitCopyingInfo(unit);
                                unitCopyingInfo.setMessage("Cannot upload files to S3 bucket.");
                                sti.updateUnitCopyingInfo(unit, ProcessingState.FAILED, 0, 0);
                            }
                        }
                    }
                    break;
                case STOPPED:
                    unitUploadingInfo.setProcessingTask(null);
                    if (s3UploadingTask.isSnowball()) {
                        unlockSnowballAppliance(s3UploadingTask, endpoint);
                    }
                    break;
                }
            } else if (observable instanceof S3LOBUploadingTask) {
                S3LOBUploadingTask s3LOBUploadingTask = (S3LOBUploadingTask) observable;
                SubTaskLob subTaskLob = s3LOBUploadingTask.getSubTaskLob();
                ProcessingState processingState = s3LOBUploadingTask.getState();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(subTaskLob.getSubTaskId());
                Task task = taskInfo.getTask();
                SubTaskInfo sti = getSubTaskInfo(subTaskLob.getSubTaskId());
                sti.updateAndGetLobUploadingProcessingTime();
                ProcessingInfo lobUploadingProcessingInfo = sti.getLobUploadingProcessingInfo(subTaskLob);
                S3Endpoint endpoint = getUploadParameters(task).getS3Endpoint();

                // The state is recorded only while the info still holds a task; after an end state
                // clears it, further events leave the state alone.
                if (lobUploadingProcessingInfo.getProcessingTask() != null) {
                    lobUploadingProcessingInfo.setState(processingState);
                }

                switch (processingState) {
                case RUNNING:
                    if (s3LOBUploadingTask.isSnowball()) {
                        lockSnowballAppliance(s3LOBUploadingTask, endpoint);
                    }
                    break;
                case COMPLETED:
                    lobUploadingProcessingInfo.setProcessingTask(null);
                    if (s3LOBUploadingTask.isSnowball()) {
                        unlockSnowballAppliance(s3LOBUploadingTask, endpoint);
                        watchSnowballTransferring(sti.getLOBUploadingInfo().get(subTaskLob.getFolder()), endpoint);
                    }
                    deleteSubTaskResultAfterUpload(taskInfo, sti, null);
                    break;
                case FAILED:
                case STOPPED:
                    lobUploadingProcessingInfo.setProcessingTask(null);
                    if (s3LOBUploadingTask.isSnowball()) {
                        unlockSnowballAppliance(s3LOBUploadingTask, endpoint);
                    }
                    break;
                }
            } else if (observable instanceof S3UploadingTaskV2) {
                // Any other S3 task reaching this branch only locks or unlocks the Snowball
                // appliance; plain S3 tasks need no action.
                S3UploadingTaskV2 s3Task = (S3UploadingTaskV2) observable;
                if (s3Task.isSnowball()) {
                    TaskInfo taskInfo = getTaskInfoBySubTaskId(s3Task.getSubTaskId());
                    Task task = taskInfo.getTask();
                    S3Endpoint endpoint = getUploadParameters(task).getS3Endpoint();
                    ProcessingState processingState = s3Task.getState();
                    switch (processingState) {
                        case RUNNING:
                            lockSnowballAppliance(s3Task, endpoint);
                            break;
                        case COMPLETED:
                        case FAILED:
                        case STOPPED:
                            unlockSnowballAppliance(s3Task, endpoint);
                            break;
                    }
                }
            } else if (observable instanceof RedshiftCleaningTask) {
                RedshiftCleaningTask cleaningTask = (RedshiftCleaningTask) observable;
                ProcessingState cleaningState = cleaningTask.getState();

                SubTaskInfo sti = getSubTaskInfo(cleaningTask.getSubTask().getId());

                if (cleaningState == ProcessingState.COMPLETED) {
                }
            } else if (observable instanceof RedshiftTruncatingTask) {
                RedshiftTruncatingTask truncatingTask = (RedshiftTruncatingTask) observable;
                ProcessingState truncatingState = truncatingTask.getState();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(truncatingTask.getSubTask().getId());
                SubTaskInfo sti = getSubTaskInfo(truncatingTask.getSubTask().getId());

                // RUNNING shows the subtask as RESTARTING; COMPLETED continues with
                // restartSubtask, which cleans and re-extracts it; a failed truncation takes no
                // action here.
                if (truncatingState == ProcessingState.RUNNING) {
                    sti.setState(SubTaskState.RESTARTING);
                } else if (truncatingState == ProcessingState.COMPLETED) {
                    restartSubtask(taskInfo, sti);
                } else if (truncatingState == ProcessingState.FAILED) {

                }
            } else if (observable instanceof RedshiftCopyingTaskV2) {
                RedshiftCopyingTaskV2 rc = (RedshiftCopyingTaskV2) observable;

                SubTaskUnit unit = rc.getUnit();
                TaskInfo taskInfo = getTaskInfoBySubTaskId(unit.getSubTaskId());
                Task task = taskInfo.getTask();
                SubTaskInfo sti = getSubTaskInfo(unit.getSubTaskId());
                ProcessingState rcState = rc.getState();
                ProcessingInfo unitCopyingInfo = sti.getUnitCopyingInfo(unit);
                SubTaskUnitInfo stui = sti.getUnitInfo(unit);
                long elapsedTime = sti.updateAndGetCopyingProcessingTime();
                // Load errors reported by the copy are stored on the unit together with its
                // progress.
                sti.updateUnitCopyingInfo(unit, rcState, rc.getProgress(), elapsedTime, rc.getLoadErrors());
                if (!taskInfo.isTerminated()) {
                    // On success the unit may complete the subtask, so finalizing is tried, and
                    // the unit's own local and S3 files are removed on the executor. POSTPONED
                    // re-queues the same task after RERUN_TIMEOUT without the attempt check used
                    // for FAILED, while FAILED retries only below 10 attempts. For a terminated
                    // task only the reference is dropped.
                    if (rcState == ProcessingState.COMPLETED) {
                        unitCopyingInfo.setProcessingTask(null);
                        startFinalizingTask(taskInfo, sti);
                        executor.submit(() -> deleteSubTaskResultOnS3AndFS(taskInfo, sti, stui));
                    } else if (rcState == ProcessingState.STOPPED) {
                        unitCopyingInfo.setProcessingTask(null);
                    } else if (rcState == ProcessingState.POSTPONED) {
                        rc.init();
                        redshiftUploader.addTask(rc, RERUN_TIMEOUT);
                        Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(), "Copying to Redshift. Postponed copying unit %s.", rc.getUnit().getUnitName());
                    } else if (rcState == ProcessingState.FAILED) {
                        if (unitCopyingInfo.getAttempt() < TOTAL_ATTEMPTS) {
                            rc.init();
                            unitCopyingInfo.setState(ProcessingState.RUNNING);
                            redshiftUploader.addTask(rc, RERUN_TIMEOUT);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Copying to Redshift. Attempt #%d, unit %s.", unitCopyingInfo.getAttempt(), rc.getUnit().getUnitName());
                        } else {
                            unitCopyingInfo.setProcessingTask(null);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The number of attempts to restart the task '%s' has been exhausted.", rc.getTaskName());
                        }
                    }
                } else {
                    unitCopyingInfo.setProcessingTask(null);
                }
            } else if (observable instanceof RedshiftFinalizingTaskV2) {
                RedshiftFinalizingTaskV2 rf = (RedshiftFinalizingTaskV2) observable;
                SubTaskInfo sti = getSubTaskInfo(rf.getSubTask().getId());
                TaskInfo taskInfo = getTaskInfoBySubTaskId(rf.getSubTask().getId());
                Task task = taskInfo.getTask();
                ProcessingInfo finalizingInfo = sti.getFinalizingInfo();
                ProcessingState rfState = rf.getState();
                long elapsedTime = sti.updateAndGetCopyingProcessingTime();
                sti.updateFinalizingInfo(rfState, rf.getProgress(), elapsedTime);
                if (!taskInfo.isTerminated()) {
                    // Finalizing FAILED retries below 10 attempts. COMPLETED runs the full subtask
                    // cleanup on the thread delivering this event, honouring both keep flags, and
                    // that cleanup may sleep while LOB uploads are still held; the task reference
                    // is cleared afterwards.
                    if (rfState == ProcessingState.FAILED) {
                        if (finalizingInfo.getAttempt() < TOTAL_ATTEMPTS) {
                            rf.init();
                            finalizingInfo.setState(ProcessingState.RUNNING);
                            redshiftUploader.addTask(rf, RERUN_TIMEOUT);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"Finalizing copying to Redshift for subtask '%s'. Attempt #%d", sti.getSubTask().getId(), finalizingInfo.getAttempt());
                        } else {
                            finalizingInfo.setProcessingTask(null);
                            Log.writeInfo(LogContextType.TASK_LOGGING, taskInfo.getTask().getId(),"The number of attempts to restart the finalizing copying for subtask '%s' has been exhausted.", sti.getSubTask().getId());}
                    } else if (rfState == ProcessingState.COMPLETED) {
                        deleteSubTaskResultOnS3AndFS(taskInfo, sti, taskInfo.getTask().isKeepFilesOnLocal(), taskInfo.getTask().isKeepFilesOnS3());
                        finalizingInfo.setProcessingTask(null);
                    } else if (rfState == ProcessingState.STOPPED) {
                        finalizingInfo.setProcessingTask(null);
                    }
                } else {
                    finalizingInfo.setProcessingTask(null);
                }
            }
        } catch(Throwable e) {
			Log.writeError("DmtResourceController: Unhandled error in 'update' method.", e);
        }
	}
	
	/**
	 * Flags each LOB upload that still holds a task as do-not-track; called once extraction or LOB
	 * extraction no longer holds a task.
	 */
	private void setDoNotTrack4LOBUploading(SubTaskInfo subTaskInfo) {
        List<SubTaskLobInfo> list = subTaskInfo.getListSubTaskLobInfo();
        if (!list.isEmpty()) {
            list
            .stream()
            .filter(info -> info.getProcessingInfo() != null && info.getProcessingInfo().getProcessingTask() != null)
            .map(subTaskLobInfo -> (S3LOBUploadingTask) subTaskLobInfo.getProcessingInfo().getProcessingTask())
            .forEach(s3LOBUploadingTask -> {
            	s3LOBUploadingTask.setDoNotTrack();
            })
            ;
        }
	}
	
	private Task getTask(String subTaskId) {
		TaskInfo ti = getTaskInfoBySubTaskId(subTaskId);
		return (ti == null) ? null : ti.getTask();
	}
	
	/**
	 * Finds the task whose subtask list contains the id and caches it. Optional.get throws
	 * NoSuchElementException for an unknown id; computeIfAbsent then stores nothing, so a later
	 * call searches again.
	 */
	private TaskInfo getTaskInfoBySubTaskId(String subTaskId) {
        TaskInfo taskInfo=tasksBySubTaskId.computeIfAbsent(
            subTaskId,
            (k) -> {
                return extractorHolder.getStoreObj()
                    .getTaskStorage()
                    .values()
                    .stream()
                    .filter(ti->ti.getSubTaskInfoList().stream().anyMatch(sti->sti.getSubTask().getId().equals(subTaskId)))
                    .findFirst()
                    .get();
            }
        );
        return taskInfo;
	}

    private SubTask getSubTask(String subTaskId) {
        SubTask st = getSubTaskInfo(subTaskId).getSubTask();
        return st;
    }

    /**
     * Searches the subtasks of all stored tasks and caches the first match; an unknown id throws
     * NoSuchElementException and leaves no entry.
     */
    private SubTaskInfo getSubTaskInfo(String subTaskId) {
        Map<String, TaskInfo> taskStorage = extractorHolder.getStoreObj().getTaskStorage();
        SubTaskInfo st = subTasksBySubTaskId.computeIfAbsent(
            subTaskId,
            (k) -> {
                return taskStorage.values().stream()
                    .flatMap(ti -> ti.getSubTaskInfoList().stream())
                    .filter(sti -> sti.getSubTask().getId().equals(subTaskId))
                    .findFirst()
                    .get();
            }
        );
        return st;
    }
	
	private DataSource getRedshiftDataSource(Task task) {
        DbEndpoint targetCluster = (DbEndpoint) task.getEndpoints().getTargets().stream()
                .filter(e -> e.getType() == EndpointType.DB)
                .findFirst()
                .orElse(null);

        if (targetCluster == null) return null;
        if (targetCluster.getHostname() == null || targetCluster.getPort() == null || targetCluster.getDatabase() == null) return null;
        if (targetCluster.getCredentials() == null || targetCluster.getCredentials().getUsername() == null) return null;

        String url = "jdbc:redshift://" + targetCluster.getHostname() + ":" + Integer.toString(targetCluster.getPort()) + "/" + targetCluster.getDatabase();
        String key = targetCluster.getCredentials().getUsername() + "@" + url;

        DataSource ds = redshiftServers.computeIfAbsent(key, (k) -> {
        	try {
        	    return ExtractorDataSource.getRedshiftDataSource(getRedshiftSessionTracking_ApplicationName(), getRedshiftSessionTracking_QueriesComment(), url, targetCluster, extractorHolder.getStoreObj().getTrustStore());
            }
        	catch(Throwable e) {
        		throw new RuntimeException(e);
        	}
        });

        return ds;
    }
	
	public long getAgentTotalActiveTime() {
		if (extractorHolder != null && extractorHolder.getStoreObj() != null) {
			return extractorHolder.getStoreObj().getTotalActiveTime();
		}
		return 0;
	}

    public long getAgentActiveTime() {
        if (extractorHolder != null && extractorHolder.getStoreObj() != null) {
            return extractorHolder.getStoreObj().getActiveTime();
        }
        return 0;
    }

	/**
	 * An empty string, not null, when not registered; getLeaseEndTime uses the same condition.
	 */
	public String getAgentRegistrationUtcDate() {
		if (extractorHolder != null 
				 && 
			extractorHolder.getStoreObj() != null
				 && 
		    extractorHolder.getStoreObj().getRegistrationUtcDate() != null) 
        {	
			return extractorHolder.getStoreObj().getRegistrationUtcDate();
		}
		return "";
	}
	
	/**
	 * Non-empty only with a registration date; the monitor and lease jobs treat "" as no lease to
	 * show or renew.
	 */
	public String getLeaseEndTime() {
	    if (extractorHolder != null &&
               extractorHolder.getStoreObj() != null &&
               extractorHolder.getStoreObj().getRegistrationUtcDate() != null
            )
        {
            return extractorHolder.getLeaseEndTime();
        }
        return "";
    }

	public String getAgentVersion() {
		return this.agentVersion;
	}

    /**
     * External tables are used only for the NETEZZA vendor; the value goes into every
     * ExtractingRequest built here.
     */
    private boolean isUseExternalTable() {
        return dmtInstanceProperties.getVendor() == Vendor.NETEZZA;
    }

    String getDecimalSeparatorForCommunication() {
	    return dmtInstanceProperties.getDecimalSeparatorForCommunication();
    }

    /**
     * Static, so the values are shared process-wide; they are read when a pool is created, so a
     * change affects only pools created afterwards.
     */
    static void setRedshiftDriverInfo(String redshiftDriverInfo) {
        DmtResourceController.redshiftDriverInfo = redshiftDriverInfo;
    }

    static void setSourceDriverInfo(String sourceDriverInfo) {
        DmtResourceController.sourceDriverInfo = sourceDriverInfo;
    }

    /**
     * With version "1.2" and driver "d" the result is {"Version":"SCT Extractor v1.2",
     * "Driver":"d"}; it is passed in when a Redshift pool is created.
     */
    String getRedshiftSessionTracking_ApplicationName() {
        String result = String.join("",
                "{\"Version\":\"SCT Extractor v", getAgentVersion(),
                "\", \"Driver\":\"", redshiftDriverInfo, "\"}"
        );
        return result;
    }

    String getRedshiftSessionTracking_QueriesComment() {
        String result = String.join("",
                "/* partner:SCT ",
                "{\"Version\":\"SCT Extractor v", getAgentVersion(),
                "\", \"MigrationType\":\"FULL LOAD\", "
                , "\"Source\":\"", dmtInstanceProperties.getVendor().getLongName(), "\"} */"
        );
        return result;
    }

}
