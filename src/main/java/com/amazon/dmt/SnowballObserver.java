/*
 * Tracks upload units and LOB folders sent to S3 endpoints backed by snowball appliances, and
 * records how much of each has been transferred once its appliance's job counts as delivered.
 * Calling observe stores an item with its endpoint and registers the endpoint's snowball; the
 * first registration of a snowball stores its account and a placeholder status, then refreshes
 * every status. Each call to checkTransferringProgress walks both item maps, updates each item's
 * ProcessingInfo from a verify task, and drops items for which the delegate returns true. Calling
 * collectSnowballStatuses with a set of endpoints removes snowballs not in that set and refreshes
 * the rest from the appliance status XML, the job state and the lock folder. A set of upload tasks
 * ensures that only the first lock and the last unlock write or remove the appliance lock marker.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.ProcessingInfo;
import com.amazon.dmt.common.SubTaskLobInfo;
import com.amazon.dmt.common.SubTaskUnitInfo;
import com.amazon.dmt.enums.LogContextType;
import com.amazon.dmt.extractor.ProcessingState;
import com.amazon.dmt.extractor.S3Endpoint;
import com.amazon.dmt.extractor.S3UploadingTaskV2;
import com.amazon.dmt.extractor.S3VerifyUploadingTask;
import com.amazon.dmt.extractor.Snowball;
import com.amazon.dmt.extractor.SnowballTools;
import com.amazon.dmt.extractor.SubTaskFolders;
import com.amazon.dmt.jaxb.XmlTools;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.logs.LogWrapper;
import com.amazon.dmt.tools.LoaderTools;
import com.amazonaws.services.snowball.model.JobState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

final class SnowballObserver {

    /**
     * Folder name passed to the lock, unlock and locked-by calls, so all three use the same
     * location on the appliance.
     */
    private static final String BUCKET_FOLDER_LOCKED_BY = "locks";

    /**
     * Shared singleton, created by the first call to getInstance.
     */
    private static SnowballObserver instance;

    private final Lock applianceLock = new ReentrantLock();
    /**
     * Upload tasks that currently hold the appliance lock. Because this is a set, adding the same
     * task twice counts once.
     */
    private final Set<S3UploadingTaskV2> lockingObjects = new HashSet<>();

    /**
     * The write lock guards adding and removing snowballs; the read lock is held while
     * collectSnowballStatuses(Set) refreshes statuses, so a registration waits until the refresh
     * ends.
     */
    private final ReentrantReadWriteLock snowballLock = new ReentrantReadWriteLock();
    private final Lock snowballReadLock = snowballLock.readLock();
    private final Lock snowballWriteLock = snowballLock.writeLock();

    /**
     * Items still being watched, each with the endpoint whose snowball carries it.
     * processCollection removes an item once its delegate returns true.
     */
    private Map<SubTaskUnitInfo, S3Endpoint> observableUnits= new ConcurrentHashMap<>();
    private Map<SubTaskLobInfo, S3Endpoint> observableLobs = new ConcurrentHashMap<>();

    /**
     * Key set of registered snowballs. Each snowball found here also has an entry in
     * snowballAWSAccounts, because register and both removal paths change the two maps together
     * under the write lock.
     */
    private Map<Snowball, SnowballStatus> snowballStatuses = new ConcurrentHashMap<>();
    private Map<Snowball, AWSAccount> snowballAWSAccounts = new ConcurrentHashMap<>();

    /**
     * Called after an item's progress is updated; returning true stops observing that item.
     */
    private Function<SubTaskUnitInfo, Boolean> onUnitTransferringDelegate;
    private Function<SubTaskLobInfo, Boolean> onLobTransferringDelegate;

    private SnowballObserver(Function<SubTaskUnitInfo, Boolean> onUnitTransferringDelegate,
                             Function<SubTaskLobInfo, Boolean> onLobTransferringDelegate) {
        super();

        this.onUnitTransferringDelegate = onUnitTransferringDelegate;
        this.onLobTransferringDelegate = onLobTransferringDelegate;
    }

    /**
     * Double-checked creation: the delegates are used only on the call that builds the instance,
     * and later arguments are ignored.
     */
    static SnowballObserver getInstance(Function<SubTaskUnitInfo, Boolean> onUnitTransferringDelegate,
                                        Function<SubTaskLobInfo, Boolean> onLobTransferringDelegate) {
        if (instance == null) {
            synchronized (SnowballObserver.class) {
                if (instance == null) {
                    instance = new SnowballObserver(onUnitTransferringDelegate, onLobTransferringDelegate);
                }
            }
        }
        return instance;
    }

    /**
     * The cache belongs to one checkTransferringProgress pass, so each snowball's job is looked up
     * once per pass even when many units and LOB folders share it. A false result is cached as
     * well.
     */
    private static boolean checkSnowballIsDelivered(S3Endpoint endpoint, Map<Snowball, Boolean> deliveredSnowballLocalCache) {
        if (deliveredSnowballLocalCache.containsKey(endpoint.getSnowball())) {
            return deliveredSnowballLocalCache.get(endpoint.getSnowball());
        }
        boolean isDelivered = false;
        // When the debug.snowball system property is enabled (as read by DmtSettings), delivery is
        // simulated by a file named after the job id in the folder that holds the loader jar, e.g.
        // a file named after the job id with the .snb suffix.
        if (DmtSettings.getBooleanProperty(System.getProperty("debug.snowball"), false)) {
            final Path folder = LoaderTools.getPathJar(SnowballObserver.class).toAbsolutePath();
            // check file ".snb" near out loader
            final Path file = folder.resolve(endpoint.getSnowball().getJobId() + ".snb");
            isDelivered = Files.exists(file);
        } else {
            final JobState jobState = SnowballTools.getJobState(endpoint.getRegion(),
                    endpoint.getCredentials().getAccessKeyId(),
                    endpoint.getCredentials().getSecretAccessKey(),
                    endpoint.getSnowball().getJobId());
            // only these job states count as delivered
            if (jobState != null) {
                // A null job state, or any state not listed here, leaves isDelivered false.
                switch (jobState) {
                    case WithAWS:
                    case InProgress:
                    case Complete:
                        isDelivered = true;
                        break;
                }
            }
        }
        deliveredSnowballLocalCache.put(endpoint.getSnowball(), isDelivered);
        return isDelivered;
    }

    /**
     * A verify task built for the item's folders and endpoint computes the progress; if no task is
     * returned, progress is 0.
     */
    private static double getTransferringProgress(final SubTaskFolders subTaskFolders,
                                                  final S3Endpoint endpoint) {
        final LogWrapper logWrapper = new LogWrapper(LogContextType.TASK_LOGGING, subTaskFolders.getTaskId());
        final S3VerifyUploadingTask s3VerifyUploadingTask = S3VerifyUploadingTask.getInstance(logWrapper, endpoint, subTaskFolders);
        if (s3VerifyUploadingTask != null) {
            s3VerifyUploadingTask.executeVerify();
            return s3VerifyUploadingTask.getProgress();
        }
        return 0;
    }

    /**
     * Items whose snowball is not yet delivered are skipped and kept for a later pass.
     */
    private static <T extends Transferable> void processCollection(Map<T, S3Endpoint> observableCollection,
                                                                   Function<T, SubTaskFolders> getter,
                                                                   Function<T, Boolean> delegate,
                                                                   Map<Snowball, Boolean> deliveredSnowballLocalCache) {
        if (!observableCollection.isEmpty()) {
            Set<T> removeItems = new HashSet<>();
            // After any pass that removes items, another full pass runs over the remaining items
            // and verifies each one again. The loop ends after the first pass that removes
            // nothing, which includes a pass where no snowball is delivered.
            do {
                removeItems.clear();
                for (Map.Entry<T, S3Endpoint> entry : observableCollection.entrySet()) {
                    boolean isDelivered = checkSnowballIsDelivered(entry.getValue(), deliveredSnowballLocalCache);
                    if (isDelivered) {
                        final T transferable = entry.getKey();
                        ProcessingInfo pi = transferable.getTransferringInfo();
                        if (pi == null) {
                            pi = new ProcessingInfo();
                            transferable.setTransferringInfo(pi);
                        }
                        final double transferringProgress =
                                getTransferringProgress(getter.apply(entry.getKey()), entry.getValue());
                        // Progress below 1 means RUNNING and 1 or more means COMPLETED; for
                        // example, 0.4 is stored as RUNNING at 0.4, and 1.0 as COMPLETED at 1.0.
                        pi.update(transferringProgress < 1
                                        ? ProcessingState.RUNNING
                                        : ProcessingState.COMPLETED,
                                transferringProgress,
                                0L,
                                false);
                        boolean stopObserving = delegate.apply(entry.getKey());
                        if (stopObserving) {
                            removeItems.add(entry.getKey());
                        }
                    }
                }
                if (!removeItems.isEmpty()) {
                    // Removals wait until the pass has finished iterating, so the entries being
                    // walked are not changed during the loop.
                    removeItems.forEach(observableCollection::remove);
                }
            } while (!removeItems.isEmpty());
        }
    }

    /**
     * An item observed again replaces its earlier endpoint.
     */
    void observe(SubTaskUnitInfo subTaskUnitInfo, S3Endpoint endpoint) {
        observableUnits.put(subTaskUnitInfo, endpoint);
        register(endpoint);
    }

    void observe(SubTaskLobInfo subTaskLobInfo, S3Endpoint endpoint) {
        observableLobs.put(subTaskLobInfo, endpoint);
        register(endpoint);
    }

    /**
     * Checking and inserting under the write lock means that two threads registering the same
     * snowball create only one account entry. The status refresh runs after the lock is released,
     * and only for a new snowball.
     */
    void register(S3Endpoint endpoint) {
        final Snowball snowball = endpoint.getSnowball();
        boolean newRegistration;
        snowballWriteLock.lock();
        try {
            newRegistration = !snowballStatuses.containsKey(snowball);
            if (newRegistration) {
                snowballAWSAccounts.put(snowball, new AWSAccount(endpoint));
                snowballStatuses.put(snowball, SnowballStatus.EMPTY_STATUS);
            }
        } finally {
            snowballWriteLock.unlock();
        }

        if (newRegistration) {
            collectSnowballStatuses();
        }
    }

    /**
     * Only the first task writes the lock marker, tagged with this extractor's id; later tasks
     * only join the set, so the marker is written once.
     */
    void lockAppliance(S3UploadingTaskV2 task, S3Endpoint endpoint) {
        applianceLock.lock();
        try {
            if (lockingObjects.isEmpty()) {
                task.lockAppliance(BUCKET_FOLDER_LOCKED_BY, DmtResourceController.getInstance().getExtractorId());
            }
            lockingObjects.add(task);
        } finally {
            applianceLock.unlock();
        }
    }

    /**
     * The marker is removed when the set is empty after this removal, which happens when the last
     * holding task unlocks.
     */
    void unlockAppliance(S3UploadingTaskV2 task, S3Endpoint endpoint) {
        applianceLock.lock();
        try {
            lockingObjects.remove(task);
            if (lockingObjects.isEmpty()) {
                task.unlockAppliance(BUCKET_FOLDER_LOCKED_BY, DmtResourceController.getInstance().getExtractorId());
            }
        } finally {
            applianceLock.unlock();
        }
    }

    void checkTransferringProgress() {
        Log.writeDebug(
                "Calculate snowball transferring progress... (units = %d, lobs folders = %d)",
                observableUnits.size(), observableLobs.size());

        // One cache serves both passes, and units are processed before LOB folders.
        final Map<Snowball, Boolean> deliveredSnowballLocalCache = new HashMap<>();
        processCollection(observableUnits,
                SubTaskUnitInfo::getUnit,
                onUnitTransferringDelegate,
                deliveredSnowballLocalCache);
        processCollection(observableLobs,
                SubTaskLobInfo::getSubTaskLob,
                onLobTransferringDelegate,
                deliveredSnowballLocalCache);
    }

    /**
     * Each status is rebuilt and written back into its map entry.
     */
    private void collectSnowballStatuses() {
        Log.writeDebug("Collect snowball appliance statuses... (snowballs = %d)", snowballStatuses.size());

        java.util.function.Consumer<Map.Entry<Snowball, SnowballStatus>> action = mapEntry -> {
            final Snowball snowball = mapEntry.getKey();
            final AWSAccount account = snowballAWSAccounts.get(snowball);

            SnowballStatus snowballStatus = getSnowballStatus(snowball.getEndpointUrl(), mapEntry.getValue());

            // The job state is fetched from the job service unless the status already reads
            // WithCustomer. getSnowballStatus clears the job state when it reuses an old status,
            // so a failed status fetch always leads to a new job-state lookup.
            if (snowballStatus.getJobState() == null || snowballStatus.getJobState() != JobState.WithCustomer) {
                snowballStatus.setJobState(
                        SnowballTools.getJobState(account.getRegion(),
                                account.getAwsCredentials().getAccessKeyId(),
                                account.getAwsCredentials().getSecretAccessKey(),
                                snowball.getJobId())
                );
            }
            // The lock list uses the snowball's own credentials together with the account's
            // region.
            snowballStatus.setLockedBy(
                    SnowballTools.getLockedAppliance(
                            snowball.getEndpointUrl(),
                            account.getRegion(),
                            snowball.getCredentials().getAccessKeyId(),
                            snowball.getCredentials().getSecretAccessKey(),
                            BUCKET_FOLDER_LOCKED_BY
                    ));
            mapEntry.setValue(snowballStatus);
        };

        snowballStatuses.entrySet().stream().forEach(action);
    }

    /**
     * An empty set stops observing every snowball. Otherwise, only snowballs whose endpoints
     * appear in the set are kept.
     */
    void collectSnowballStatuses(Set<S3Endpoint> endpoints) {
        // clean observing at first
        if (endpoints.isEmpty()) {
            if (!snowballStatuses.isEmpty()) {
                snowballWriteLock.lock();
                try {
                    snowballStatuses.clear();
                    snowballAWSAccounts.clear();
                } finally {
                    snowballWriteLock.unlock();
                }
            }
        } else {
            // remove non actual snowballs
            final Set<Snowball> activeSnowballs =
                    endpoints.stream().map(S3Endpoint::getSnowball).collect(Collectors.toSet());
            final Set<Snowball> nonActiveSnowballs =
                    snowballStatuses.keySet().stream()
                            .filter(t -> !activeSnowballs.contains(t))
                            .collect(Collectors.toSet());

            if (!nonActiveSnowballs.isEmpty()) {
                final Consumer<Snowball> action = snowball -> {
                    snowballStatuses.remove(snowball);
                    snowballAWSAccounts.remove(snowball);
                };
                snowballWriteLock.lock();
                try {
                    nonActiveSnowballs.forEach(action);
                } finally {
                    snowballWriteLock.unlock();
                }
            }
        }

        // Check snowball statuses
        if (!snowballStatuses.isEmpty()) {
            // The read lock keeps register from adding a snowball while the statuses are being
            // rebuilt.
            snowballReadLock.lock();
            try {
                collectSnowballStatuses();
            } finally {
                snowballReadLock.unlock();
            }
        } else {
            Log.writeTrace("There are no snowballs for observing.");
        }

        Log.writeTrace("Snowball appliance is locked by %d upload task(s).", lockingObjects.size());
    }

    /**
     * The request time is taken before the status XML is fetched, and the receive time after the
     * XML arrives.
     */
    private SnowballStatus getSnowballStatus(String serviceEndpoint, SnowballStatus snowballStatus) {
        SnowballStatus result = null;

        final ZonedDateTime startZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC);

        try {
            final String snowballStatusXML = SnowballTools.getSnowballStatusXML(serviceEndpoint);
            final ZonedDateTime finishZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC);

            if (snowballStatusXML != null) {
                result = XmlTools.deserialize(SnowballStatus.class,
                        new ByteArrayInputStream(snowballStatusXML.getBytes(StandardCharsets.UTF_8)));
                result.setStatusTimeReceive(finishZonedDateTime);
            }

        } catch (IllegalArgumentException | IOException ex) {
            Log.writeError(ex);
        }

        // the shared placeholder must never be modified
        if (result == null && snowballStatus != null && snowballStatus != SnowballStatus.EMPTY_STATUS) {

            result = snowballStatus;
            result.setJobState(null);
        }

        if (result == null) {

            result = new SnowballStatus();
        }

        result.setStatusTime(startZonedDateTime);

        return result;
    }

    /**
     * Returns a snapshot list of the current statuses; later changes to the map do not change this
     * list.
     */
    List<SnowballStatus> getSnowballStatuses() {
        return snowballStatuses.values().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
