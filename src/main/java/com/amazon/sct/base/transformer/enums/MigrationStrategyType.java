package com.amazon.sct.base.transformer.enums;

/**
 * Two migration strategy choices, COPY and NEW, with no attached data.
 */
public enum MigrationStrategyType {
    COPY,
    NEW
}
