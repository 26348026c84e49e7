package com.amazon.sct.base.transformer.enums;

/**
 * Two conversion targets for a materialized view: a table or a materialized view.
 */
public enum MaterializedViewConvertType {
    TABLE,
    MATERIALIZED_VIEW
}
