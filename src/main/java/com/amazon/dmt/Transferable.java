package com.amazon.dmt;

import com.amazon.dmt.common.ProcessingInfo;

/**
 * Implemented by objects whose transferring progress is tracked in a ProcessingInfo record.
 */
public interface Transferable {

    /**
     * @return Transferring information used to record the status of the transferring process.
     */
    ProcessingInfo getTransferringInfo();

    /**
     * @param transferringInfo Transferring information used to record the status of the transferring process.
     */
    void setTransferringInfo(ProcessingInfo transferringInfo);
}
