/*
 * Per-vendor supplier of the JDBC settings and SQL text that extraction needs: driver and
 * connection URL, validation and metadata queries, session commands and column rules. The
 * validator obtains one from VendorExtractorImpl and hands it to the data source and the query
 * builder.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;

interface VendorExtractor {
    Vendor getVendor();
    VendorProperties getVendorProperties();
    String getConnectionUrl();
    String getDriverClass();
    String getDriverMinimumVersion();
    String getProductVersionBase();
    Boolean getConnectionAutoCommit();
    String getValidationQuery();
    String getLoadTableColumnsQuery();
    String getLoadTableUniqueColumnsQuery();
    String getLoadColumnsByTableCollectionQuery();
    String getSortKeyAggregate(String columnName);
    String getNameKeyAggregate();
    String getQueryDataAggregate();
    String getQueryContextCommand();
    String getQueryTimeZoneCommand();
    String getQueryNlsDateLanguageCommand();
    String getRowCountQuery();
    boolean isDeleteFromExtracting(int extractingType);
    boolean isExtractingLOB();
    ColumnRule getColumnRule(int ruleId, String columnName);
}
