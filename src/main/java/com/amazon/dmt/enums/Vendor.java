/*
 * Enumerates database vendors, each flagged as usable as a source, as a target, or as neither,
 * with a short and a long display name. Lookup by string first tries the constant name ignoring
 * case, then falls back to matching either display name.
 */
package com.amazon.dmt.enums;

public enum Vendor {
    REDSHIFT(false, true, "Redshift", "Amazon Redshift"),
    ORACLE(true, false, "Oracle", "Oracle"),
    NETEZZA(true, false, "Netezza", "Netezza"),
    TERADATA(true, false, "Teradata", "Teradata"),
    GREENPLUM(true, false, "Greenplum", "Greenplum"),
    SQLSERVER(true, false, "SQL Server", "Microsoft SQL Server"),
    VERTICA(true, false, "Vertica", "Vertica");

    private boolean source;
    private boolean target;
    private String shortName;
    private String longName;

    @Override
    public String toString() {
        // Gives the constant name in lower case rather than a display name, e.g. SQLSERVER becomes
        // sqlserver.
        return super.toString().toLowerCase();
    }

    public static Vendor valueOfIgnoreCase(String value) {
        // Upper-cases the input before matching, so any casing of a constant name works; an
        // unknown name throws IllegalArgumentException.
        return Vendor.valueOf(value.toUpperCase());
    }
    /**
     * Accepts a constant name or either display name, e.g. "sql server" fails the constant lookup
     * because of its space and then matches the short name of SQLSERVER; null and empty input are
     * rejected before any lookup.
     */
    public static Vendor valueOfAssociatedNames(String name){
        if (name == null){
            throw new NullPointerException();
        }
        if (name.isEmpty()){
            throw new IllegalArgumentException();
        }
        try{
            return Vendor.valueOfIgnoreCase(name);
        }
        catch (IllegalArgumentException ex){
            for (Vendor vendor : Vendor.values()){
                if (name.equalsIgnoreCase(vendor.shortName) ||
                        name.equalsIgnoreCase(vendor.longName)){
                    return  vendor;
                }
            }
            // Reached only when neither a constant name nor any display name matched.
            throw new IllegalArgumentException();
        }

    }

    Vendor(boolean source, boolean target, String shortName, String longName) {
        this.source = source;
        this.target = target;
        this.shortName = shortName;
        this.longName = longName;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isTarget() {
        return target;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }
}
