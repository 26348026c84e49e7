/*
 * Read-only view of a source vendor's connection choices, which VendorExtractorImpl reads when it
 * builds the connection URL.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;

interface VendorProperties {

    static final String INSTANCECONNECTIONTYPE = "InstanceConnectionType";
    static final String INSTANCE = "Instance";

    enum ConnectionType {
        BASIC_SID, BASIC_SERVICE_NAME, TNS_ALIAS, TNS_CONNECT_IDENTIFIER;

        /**
         * Upper-cases before valueOf, so tns_alias maps to TNS_ALIAS; unknown text throws
         * IllegalArgumentException.
         */
        public static ConnectionType valueOfIgnoreCase(String value) {
            return valueOf(value.toUpperCase());
        }
    }

    Vendor getVendor();

    ConnectionType getConnectionType();

    boolean isTeradataFastexport();

    String getTeradataCharset();

}
