/*
 * Common shape of record detail enums: name, order number, element limit.
 */
package com.amazon.diagnostics.telemetry.recorddetails;

public interface RecordDetail {
    String getName();
    int getOrderNo();
    int getMaxElements();
}
