/*
 * Tags each record with the telemetry whose handlers process it.
 */
package com.amazon.diagnostics.telemetry;

/**
 * Telemetry type
 */
enum Type {
    ALL_TELEMETRIES,
    S3_TELEMETRY
}
