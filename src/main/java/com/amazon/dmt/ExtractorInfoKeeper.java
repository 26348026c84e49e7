/*
 * Persists a shared StoreObj through a PersistentStorage cache on a background thread, and guards
 * the storage folder with a lease held in the properties file storage.lck. When the registered
 * StoreObj reports a change, update() renews the lease on the caller's thread. It then bumps
 * storeCounter under storeLock and signals the keeper thread, whose run() loop calls saveStorage
 * to snapshot and write the object. The constructor starts the thread, setStoreObj or
 * initObjectFromStorage must register an object before any change is queued, and shutdown stops
 * the thread and flushes a pending change. Only ACTIVE and RUNNING states are written.
 */
package com.amazon.dmt;

import com.amazon.dmt.common.enums.ExtractorState;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.tools.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ExtractorInfoKeeper extends Thread implements Observer {

    /**
     * States in which saveData and saveStorage write; any other state is logged and skipped.
     */
    private static final EnumSet<ExtractorState> ALLOWED_TO_STORE = EnumSet.of(ExtractorState.ACTIVE, ExtractorState.RUNNING);

    /**
     * Lease times are written and parsed with this second-precision pattern in UTC, and the text
     * carries no zone.
     */
    private static DateTimeFormatter UTC_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Path storeFolder;
    private final String instanceId;
    /**
     * Lease length in minutes, since the no-arg lease() passes ChronoUnit.MINUTES.
     */
    private final int leaseTime;

    private final Lock storeLock = new ReentrantLock(); // "storeLock" is for the storage rw and "storeCounter" access synchronization
    private final Condition storeCondition = storeLock.newCondition();
    /**
     * Change notifications not yet covered by a snapshot; run() keeps saving while this is above
     * zero.
     */
    private final AtomicInteger storeCounter = new AtomicInteger(0);
    /**
     * End of the lease this instance last wrote to storage.lck; null until the first successful
     * write.
     */
    private ZonedDateTime leasedTill;

    private StoreObj storeObj = null;

    private PersistentStorage dmtCache;

    /**
     * Every storeType, "JSON" or any other value, yields a PlainCache, and the keeper thread
     * starts before the constructor returns.
     */
    ExtractorInfoKeeper(Path storeFolder, String storeType, Path seedDatFolder, String instanceId, int leaseTime){
        this.storeFolder = storeFolder;
        this.instanceId = instanceId;
        this.leaseTime = leaseTime;
        switch (storeType.toUpperCase()) {
            case "JSON":
            default:
                dmtCache = new PlainCache(storeFolder, seedDatFolder);
        }

        start();
    }

    static EnumSet<ExtractorState> getAllowedToStore(){
        return ALLOWED_TO_STORE;
    }

    boolean storageExists() {
        return dmtCache.exists();
    }

    /**
     * The cast holds because the constructor only ever creates a PlainCache.
     */
    void dirtyRecovery() {
        ((PlainCache)dmtCache).dirtyRecovery();
    }

    @Override
    public void update(Observable o, Object arg) {
        // If saveData throws, the counter is not bumped and the exception ends here, so no write
        // is queued for this change.
        try{
            saveData();

            storeLock.lock();
            try{
                storeCounter.incrementAndGet(); // this makes the keeper thread run the saving
                storeCondition.signalAll();
            } finally {
                storeLock.unlock();
            }
        } catch(Throwable th){
        }
    }

    void saveData(){
        saveData(false);
    }

    /**
     * With false, as from the no-arg form, only the lease is renewed and a trace logged; true also
     * writes storeObj directly through dmtCache.store. storeObj must already be set.
     */
    void saveData(boolean saveStoreObj){
        try {
            if (ALLOWED_TO_STORE.contains(storeObj.getExtractorState())) {
                lease();
                if(saveStoreObj) {
                    dmtCache.store(storeObj);
                }
                Log.writeTrace("Dmt storage %s saved to \"%s\".", storeObj.getDescription(), storeFolder);
            } else {
                Log.writeInfo("Ignore saving of extractor storage in state %s", storeObj.getExtractorState().toString());
            }
        } catch (DmtExtractorException dcEx) {
            Log.writeError(dcEx);
            // The checked exception is wrapped so callers need not declare it.
            throw new RuntimeException(dcEx);
        } catch (Throwable th){
            Log.writeError(th);
            throw th;
        }
    }

    /**
     * Ends the keeper thread, then writes a change it had not saved yet.
     */
    public void shutdown(){
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A positive counter means a change arrived after the last snapshot, so it is written here
        // on the caller's thread after the keeper has stopped.
        if (storeCounter.get() > 0) {
            saveStorage();
        }
    }

    void lease() throws DmtExtractorException {
        lease(leaseTime, ChronoUnit.MINUTES);
    }
    void lease(long amount, TemporalUnit unit) throws DmtExtractorException {
        // Renewal is skipped while more than half the lease remains: with 30 minutes and
        // leasedTill 20 minutes away, now is before leasedTill minus 15 minutes, so it returns; at
        // 14 minutes away it renews.
        if( leasedTill != null && ZonedDateTime.now(ZoneOffset.UTC).isBefore(leasedTill.minus(amount / 2, unit)) ){ // lease is already reserved for (almost) the needed time -> skipping
            return;
        }
        try {
            // The folder must exist before RandomAccessFile in "rw" mode can create storage.lck.
            Files.createDirectories(storeFolder);
            String leasingFile = String.join(FileUtils.FILE_SYSTEMS_SEPARATOR, storeFolder.toString(), "storage.lck");
            Properties props = new Properties();
            File file = new File(leasingFile);
            RandomAccessFile raFile = new RandomAccessFile(file, "rw"); //Open File
            FileChannel channel = raFile.getChannel();
            try {
                FileLock lock = null;
                try {
                    // lock() blocks until the OS lock is free, so processes sharing the folder
                    // check and rewrite the lease one at a time.
                    lock = channel.lock(); //Try to get the file lock
                    // Here critical section starts
                    InputStream inputStream = new FileInputStream(raFile.getFD());
                    props.load(inputStream);
                    String propLeaser = props.getProperty("leased.by");
                    String propLeasedTill = props.getProperty("leased.till");
                    // A file missing either property, such as a newly created empty one, counts as
                    // free.
                    if (propLeasedTill != null && propLeaser != null) {
                        ZonedDateTime propLeasedTime;
                        try {
                            propLeasedTime = ZonedDateTime.parse(propLeasedTill, UTC_DATETIME_FORMATTER);
                        } catch (DateTimeParseException ex) {
                            Log.writeError(ex);
                            throw new DmtExtractorException(ex);
                        }
                        // The same instance id may renew before expiry; any other id blocks this
                        // instance until leased.till has passed.
                        if( !instanceId.equals(propLeaser) && ZonedDateTime.now(ZoneOffset.UTC).isBefore(propLeasedTime)){
                            // the leasedTill is not expired yet
                            // the storage is leased by another extractor
                            throw new DmtExtractorException("The storage is leased by another extractor (id=" + propLeaser +") till " + propLeasedTill);
                        }
                    }
                    ZonedDateTime extendedLease = ZonedDateTime.now(ZoneOffset.UTC).plus(amount, unit);
                    String extendedLeaseStr = extendedLease.format(UTC_DATETIME_FORMATTER);
                    props.setProperty("leased.till", extendedLeaseStr );
                    props.setProperty("leased.by", instanceId);
                    // rewrite the same file through its descriptor
                    OutputStream outputStream = null;
                    try {
                        // load read to the end of the file, and truncating also moves the position
                        // back to zero, so store writes from the start with no leftover bytes.
                        raFile.setLength(0);
                        outputStream = new FileOutputStream(raFile.getFD());
                        props.store(outputStream, null);
                        // leasedTill changes only after the file is written; a write error is just
                        // logged and lease() still returns normally.
                        leasedTill = extendedLease;
                        Log.writeInfo("The storage lease was extended till %s", extendedLeaseStr);
                    } catch (Exception ex) {
                        Log.writeError(ex);
                    }
                } catch (OverlappingFileLockException e) {
                    // the lock is already held within this JVM
                } finally {
                    if (lock != null) lock.release();
                }
            } finally {
                channel.close();
                raFile.close();
            }
        } catch (Exception ex) {
            Log.writeError(ex);
            // Other failures, including a lease held by another extractor, reach the caller as
            // DmtExtractorException.
            throw new DmtExtractorException(ex);
        }
    }

    public String getLeaseEndTime(){
        // Returns null until a lease has been written.
        return leasedTill == null ? null : leasedTill.format(UTC_DATETIME_FORMATTER);
    }

    public Path getStoreFolder() {
        return storeFolder;
    }

    public StoreObj getStoreObj() {
        return storeObj;
    }

    /**
     * Registration routes the object's change notifications to update(); passing null clears the
     * object without registering anything.
     */
    void setStoreObj(StoreObj storeObj) {
        this.storeObj = storeObj;
        if(storeObj != null) {
            this.storeObj.addObserver(this);
        }
    }

    /**
     * A null load leaves storeObj unchanged and takes no lease; otherwise the lease is taken
     * first, so a lease held elsewhere throws and the loaded object is not adopted.
     */
    void initObjectFromStorage() throws DmtExtractorException {
        Log.writeInfo("initObjectFromStorage: Loading storage from \"%s\".", storeFolder.toString());
        StoreObj storeObj = null;

        storeLock.lock();
        try{
            storeObj = dmtCache.load();
        } finally {
            storeLock.unlock();
        }
        if(storeObj == null){ // nothing could be loaded from the storage
            Log.writeInfo("initObjectFromStorage: Cannot load storage from \"%s\".", storeFolder.toString());
            return;
        }

        lease(); // default
        this.storeObj = storeObj;
        if(this.storeObj != null) {
            this.storeObj.addObserver(this);
        }

        Log.writeInfo("initObjectFromStorage: Storage is loaded (%s).", this.storeObj);
    }

    void destroyStorage(){
        dmtCache.destroy();
    }


    private void saveStorage(){
        if (ALLOWED_TO_STORE.contains(storeObj.getExtractorState())) {
            Log.writeTrace("storeCondition saveStorage: starting..., storeCounter=%d", storeCounter.get());
            try {
                StoreObjIntermediary storeObjIntermediary = null;
                int seenCounter = storeCounter.get(); // bumps after this read stay counted
                storeObjIntermediary = dmtCache.getSnapshot(storeObj);

                storeLock.lock(); // the storeCounter increment in update() is guarded by the same lock -> safe to reset here
                try {
                    if(storeObjIntermediary != null) { // if that is null, then the saving did not happen and the storeCounter stays up
                        // Subtracting the count seen before the snapshot keeps notifications that
                        // arrived during it: seen 2, one more update makes 3, minus 2 leaves 1, so
                        // run() saves again.
                        storeCounter.addAndGet(-seenCounter);
                    }
                } finally {
                    storeLock.unlock();
                }

                if(storeObjIntermediary != null) { // no snapshot -> nothing to store
                    // The write runs outside the lock, so update() can queue further changes
                    // meanwhile.
                    dmtCache.storeSnapshot(storeObjIntermediary);
                }
            } catch (Exception e){
                Log.writeError("Saving storage error:", e);
            }
            Log.writeTrace("Dmt storage %s saved to \"%s\".", storeObj.getDescription(), storeFolder);
        }
        else {
            Log.writeInfo("Ignore saving of extractor storage in state %s", storeObj.getExtractorState().toString());
            storeCounter.set(0); // nothing to save in this state -> run() waits again
        }
    }


    /**
     * Saves while the counter is positive, otherwise waits up to 10 seconds for a signal; a
     * timeout only rechecks the counter. An interrupt from shutdown ends the loop.
     */
    public void run() {
        while (!isInterrupted()) {
            try {
                if (storeCounter.get() > 0) {
                    saveStorage();
                    continue;
                }
                storeLock.lock();
                try {
                    if (storeCondition.await(10, TimeUnit.SECONDS)) {
                        Log.writeTrace("storeCondition signal received.");
                    }
                } finally {
                    storeLock.unlock();
                }
            } catch (InterruptedException e) {
                // await clears the interrupt flag, so it is set again for the while condition to
                // see and exit.
                super.interrupt();
            }
        }
    }

}
