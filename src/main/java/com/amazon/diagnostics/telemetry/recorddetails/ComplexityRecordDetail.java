package com.amazon.diagnostics.telemetry.recorddetails;

/**
 * This file represents possible Complexity record details.
 */
public enum ComplexityRecordDetail implements RecordDetail {

    ALL_QUANTITY("all_quantity", 1),
    FULLY_CONVERTED("fully_converted", 2),
    SIMPLE_COMPLEXITY("simple_complexity", 3),
    MEDIUM_COMPLEXITY("medium_complexity", 4),
    SIGNIFICANT_COMPLEXITY("significant_complexity", 5);

    private final String name;
    private final int orderNo;

    /**
     * Initialize the ComplexityRecordDetail with provided detail name and order number.
     * @param name  The detail name.
     * @param orderNo  The order number.
     */
    ComplexityRecordDetail(String name, int orderNo) {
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
        // Matches the five constants, whose order numbers run 1 to 5. Adding or removing a
        // constant means changing this count too.
        return 5;
    }
}
