/*
 * Immutable VendorProperties built only through createInstance, which accepts the six listed
 * vendors and resolves an Oracle connection type from additionalProperties through VendorUtils.
 * Every other vendor gets a null connection type. The Teradata flag and charset are stored for all
 * vendors, and VendorExtractorImpl reads them only when it builds a Teradata URL.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;

import java.util.Map;

final class VendorPropertiesImpl implements VendorProperties {

    private final Vendor vendor;
    private final ConnectionType connectionType;
    private final boolean teradataFastexport;
    private final String teradataCharset;

    private VendorPropertiesImpl(
            Vendor vendor,
            ConnectionType connectionType,
            boolean teradataFastexport,
            String teradataCharset
    ) {
        this.vendor = vendor;
        this.connectionType = connectionType;
        this.teradataFastexport = teradataFastexport;
        this.teradataCharset = teradataCharset;
    }

    static VendorProperties createInstance(
            Vendor vendor,
            Map<String, String> additionalProperties,
            boolean teradataFastexport,
            String teradataCharset
    ) {
        // Stays null for non-Oracle vendors, so code should read it only when the vendor is
        // ORACLE.
        ConnectionType connectionType = null;

        switch (vendor) {

            case GREENPLUM:
            case NETEZZA:
            case SQLSERVER:
            case TERADATA:
            case VERTICA:
                break;

            case ORACLE:
                connectionType = VendorUtils.getConnectionType(additionalProperties);
                break;

            // Any vendor outside this list is rejected here, before an instance exists.
            default:
                throw new IllegalArgumentException("The specified driver is not supported");
        }

        return new VendorPropertiesImpl(
                vendor,
                connectionType,
                teradataFastexport,
                teradataCharset);
    }

    @Override
    public String toString() {
        // VendorExtractorImpl.createInstance logs this text, so it lists every field.
        return "VendorProperties{\n"
                + "vendor=" + vendor + ", connectionType=" + connectionType
                + ", teradataFastexport=" + teradataFastexport
                + ", teradataCharset=" + teradataCharset
                + "\n}";
    }

    @Override
    public Vendor getVendor() {
        return vendor;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public boolean isTeradataFastexport() {
        return teradataFastexport;
    }

    @Override
    public String getTeradataCharset() {
        return teradataCharset;
    }

}
