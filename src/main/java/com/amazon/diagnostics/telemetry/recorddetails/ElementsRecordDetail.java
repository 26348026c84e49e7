package com.amazon.diagnostics.telemetry.recorddetails;

/**
 * This file represents possible Elements record details.
 */
public enum ElementsRecordDetail implements RecordDetail {
    TOTAL_COUNT("total_count", 1),
    REJECTED_COUNT("rejected_count", 2);

    private final String name;
    private final int orderNo;

    /**
     * Initialize the ElementsRecordDetail with provided detail name and order number.
     * @param name  The detail name.
     * @param orderNo  The order number.
     */
    ElementsRecordDetail(String name, int orderNo) {
        this.name = name;
        this.orderNo = orderNo;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getOrderNo() {
        return this.orderNo;
    }

    @Override
    public int getMaxElements() {
        // Matches the two constants, whose order numbers run 1 to 2. A new constant needs this
        // count raised too.
        return 2;
    }
}
