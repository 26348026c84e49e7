/*
 * Names the database engines; Jackson maps each constant to and from the mixed-case string in its
 * JsonProperty, e.g. "SQLServer" for SQLSERVER.
 */
package com.amazon.dmt.extractor.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DbEngineType {
    @JsonProperty("Oracle")
    ORACLE,
    @JsonProperty("Redshift")
    REDSHIFT,
    @JsonProperty("Teradata")
    TERADATA,
    @JsonProperty("Greenplum")
    GREENPLUM,
    @JsonProperty("Vertica")
    VERTICA,
    @JsonProperty("Netezza")
    NETEZZA,
    @JsonProperty("SQLServer")
    SQLSERVER
}
