/*
 * Pairs a StoreObjData with its StoreObjContext so that both are serialized and read back as one
 * object. The no-argument constructor leaves both fields null for the setters to fill; the other
 * constructor stores the given references without copying them.
 */
package com.amazon.dmt;

import java.io.Serializable;

/**
 * Snapshot of a StoreObj as it is stored: the agent data with its tasks, and the state of the
 * tasks.
 */
class StoreObjIntermediary implements Serializable {

    private static final long serialVersionUID = -2209518203961730573L;

    private StoreObjData data;
    private StoreObjContext context;

    StoreObjIntermediary() {
    }

    StoreObjIntermediary(StoreObjData data, StoreObjContext context) {
        this.data = data;
        this.context = context;
    }

    public StoreObjData getData() {
        return data;
    }

    public void setData(StoreObjData data) {
        this.data = data;
    }

    public StoreObjContext getContext() {
        return context;
    }

    public void setContext(StoreObjContext context) {
        this.context = context;
    }
}
