/*
 * Reports whether a vendor identifier, matched case-sensitively against six fixed names, names a
 * vendor whose object hierarchy has a database level.
 */
package com.amazon.sct.util;

public final class VendorUtil {
  private VendorUtil() {
  }

  /**
   * A null vendor throws NullPointerException.
   */
  public static boolean hasDatabaseLevel(String vendor) {
    boolean isOlapVendorWithDatabaseLevel = vendor.equals("NETEZZA") || vendor.equals("SNOWFLAKE") || vendor.equals("MSSQLDW");
    boolean isOltpVendorWithDatabaseLevel = vendor.equals("MSSQL") || vendor.equals("AZURE_MSSQL") || vendor.equals("SYBASE_ASE");
    return isOlapVendorWithDatabaseLevel || isOltpVendorWithDatabaseLevel;
  }
}
