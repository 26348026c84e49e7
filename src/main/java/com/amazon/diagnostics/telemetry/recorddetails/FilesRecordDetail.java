package com.amazon.diagnostics.telemetry.recorddetails;

/**
 * This file represents possible Files record detail.
 */
public enum FilesRecordDetail implements RecordDetail {

    ALL_QUANTITY("all_quantity", 1),
    WITH_QUERIES("with_queries", 2),
    AVERAGE_QUERIES("average_queries", 3);

    private final String name;
    private final int orderNo;

    /**
     * Initialize the FilesRecordDetail with provided detail name and order number.
     * @param name  The detail name.
     * @param orderNo  The order number.
     */
    FilesRecordDetail(String name, int orderNo) {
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
        // Matches the three constants, whose order numbers run 1 to 3. Keep it in step when adding
        // or removing a constant.
        return 3;
    }
}
