package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.Vendor;
import com.amazon.dmt.jaxb.XmlTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to fetch various properties based on vendor type
 */
public final class VendorUtils {

    /**
     * Cache of loaded vendor settings, filled lazily by createVendorSettings.
     */
    private static final Map<Vendor, VendorSettings> VENDORS = new HashMap<>(Vendor.values().length);

    private VendorUtils() {
    }

    /**
     * Get Driver class based on vendor.
     *
     * @param vendor type of vendor
     * @return driver class
     */
    public static String getDriverClass(Vendor vendor) {
        VendorSettings vendorSettings = createVendorSettings(vendor);
        return (String) vendorSettings.getProperties().get("driver-class");
    }

    /**
     * Get minimum version of driver based on vendor.
     *
     * @param vendor type of vendor
     * @return minimum version
     */
    public static String getDriverMinimumVersion(Vendor vendor) {
        VendorSettings vendorSettings = createVendorSettings(vendor);
        return (String) vendorSettings.getProperties().get("driver-minimum-version");
    }

    /**
     * Return connection type based on properties. For Oracle instances connected with Instance SID they have only
     * Instance property. For Instances connected with ServiceName they have InstanceConnectionType, usually equal
     * to SERVICE_NAME
     *
     * @param additionalProperties - map of additional properties from DMC
     * @return connection type
     */
    static VendorProperties.ConnectionType getConnectionType(Map<String, String> additionalProperties) {
        // Throws NullPointerException when additionalProperties is null.
        return VendorProperties.ConnectionType.valueOfIgnoreCase(additionalProperties.get("InstanceConnectionType"));
    }

    /**
     * Convert Additional attributes to Map
     *
     * @param vendor               vendor of Instance
     * @param additionalAttributes sample additionalAttributes attribute from DMC endpoint
     *                             Redshift instance
     *                             securityGroupIds=sg-75c8271d; availabilityZone1=us-east-1e; clusterDbEncrypted=false;
     *                             clusterParameterGroupName=default.redshift-1.0; clusterPubliclyAccessible=false;
     *                             preferredMaintenanceWindow=wed:08:00-wed:08:30
     *                             Oracle instance
     *                             Instance=SID
     * @return Map
     */
    static Map<String, String> parseAdditionalProperties(Vendor vendor, String additionalAttributes) {
        // Examples: "a=1; b=2" gives keys "a" and "b", since keys are trimmed. "x=a=b" gives x ->
        // "a=b". A bare "ORCL" for ORACLE gives Instance=ORCL with BASIC_SID; for other vendors it
        // gives an empty map. Null or empty input gives an empty map.
        Map<String, String> additionalProperties = new HashMap<>();
        if (additionalAttributes != null && !additionalAttributes.isEmpty()) {
            // Trailing empty segments are dropped, so "a=1;" takes the single-segment path.
            String[] additional = additionalAttributes.split(";");
            if (additional.length == 1) {
                String[] keyValue = additional[0].split("=", 2);
                if (keyValue.length == 1) {
                    if (vendor == Vendor.ORACLE) {
                        additionalProperties.put("InstanceConnectionType",
                                VendorProperties.ConnectionType.BASIC_SID.toString());
                        additionalProperties.put("Instance", additionalAttributes);
                    }
                    // A single segment without '=' is only understood for ORACLE.
                    return additionalProperties;
                } else {
                    additionalProperties.put(keyValue[0], keyValue[1]);
                }
            } else {
                for (String additionalAttribute : additional) {
                    String[] keyValue = additionalAttribute.split("=", 2);
                    // In multi-segment input, a segment without '=' maps its key to null.
                    additionalProperties.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1] : null);
                }
            }
        }
        return additionalProperties;
    }

    public static VendorSettingsDefault getVendorSettingsDefault(Vendor vendor) {
        return new VendorSettingsDefault(createVendorSettings(vendor));
    }

    /**
     * The resource name is the lower-case vendor name plus ".xml", e.g. ORACLE -> "oracle.xml". A
     * missing resource is not cached, so every later call retries and throws again.
     */
    static VendorSettings createVendorSettings(Vendor vendor) {
        VendorSettings result = VENDORS.get(vendor);
        if (result == null) {
            String xmlFileName = String.join(".", vendor.name().toLowerCase(), "xml");
            result = XmlTools.deserializeFromResource(VendorSettings.class, xmlFileName);
            if (result == null) {
                throw new IllegalArgumentException("Settings vendor are not defined");
            }
            VENDORS.put(vendor, result);
        }
        return result;
    }
}
