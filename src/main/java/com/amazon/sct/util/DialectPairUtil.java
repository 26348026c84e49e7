/*
 * Checks whether a dialect-pair name is in a fixed set of names that support a feature. Each check
 * is an exact, case-sensitive string match, and equals is called on the argument, so a null name
 * throws NullPointerException.
 */
package com.amazon.sct.util;

public final class DialectPairUtil {
    private DialectPairUtil() { }

    // The list of dialect pairs for which we support ORA mode.
    public static boolean isOraModeSupported(final String pair) {
        return (pair.equals("ORACLE_TO_MARIA_DB") || pair.equals("DB2LUW_TO_MARIA_DB"));
    }

    /**
     * Returns true only for the four names listed, including the SSIS-to-Glue pair.
     */
    public static boolean isGlueSupported(final String pairName) {
        return (pairName.equals("MSSQLDW_TO_REDSHIFT")
                || pairName.equals("ORACLEDW_TO_REDSHIFT")
                || pairName.equals("TERADATA_TO_REDSHIFT")
                || pairName.equals("SSIS_TO_GLUE"));
    }

    public static boolean isSpatialSupportedDialectPair(final String pairName) {
        return (pairName.equals("ORACLE_TO_POSTGRESQL")
                || pairName.equals("ORACLE_TO_AURORA_POSTGRESQL")
                || pairName.equals("MSSQL_TO_POSTGRESQL")
                || pairName.equals("MSSQL_TO_AURORA_POSTGRESQL"));
    }

    public static boolean isDbLinkOrAutonomousTransactionsSupportedDialectPair(final String pairName) {
        return (pairName.equals("ORACLE_TO_POSTGRESQL")
                || pairName.equals("ORACLE_TO_AURORA_POSTGRESQL"));
    }
}
