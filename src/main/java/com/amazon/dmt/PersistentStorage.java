/*
 * Storage contract for StoreObj: exists checks for a saved state, load rebuilds it, destroy
 * removes it, and saving goes through store or the snapshot pair.
 */
package com.amazon.dmt;

import com.amazon.dmt.extractor.exceptions.DmtExtractorException;

/**
 * Keeps the agent's StoreObj between runs. A save is done in two steps, so that the snapshot can
 * be taken while the object is in use and written afterwards.
 */
interface PersistentStorage {

    boolean exists();

    void store(StoreObj storeObj) throws DmtExtractorException;

    /**
     * Null when the stored files cannot be read.
     */
    StoreObj load();

    void destroy();

    /**
     * Null when no snapshot could be taken; the caller then tries again later.
     */
    StoreObjIntermediary getSnapshot(StoreObj storeObj);

    /**
     * Expects a snapshot from getSnapshot; any failure surfaces as DmtExtractorException.
     */
    void storeSnapshot(StoreObjIntermediary storeObjIntermediary) throws DmtExtractorException;
}
