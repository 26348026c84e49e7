/*
 * JAXB model of one vendor's settings XML, with root element vendor-settings and four maps, each
 * converted from a list of elements by its own adapter. Fields are bound directly, and each map
 * starts empty, so a section absent from the XML leaves an empty map rather than null. The getters
 * hand out the live maps, which VendorExtractorImpl reads by key.
 */
package com.amazon.dmt.extractor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "vendor-settings")
class VendorSettings {

    @XmlElement(name = "properties")
    @XmlJavaTypeAdapter(VendorSettingsPropertiesAdapter.class)
    private Map<String, String> properties = new HashMap<>();

    @XmlElement(name = "column-rules")
    @XmlJavaTypeAdapter(VendorSettingsColumnRuleAdapter.class)
    private Map<Integer, VendorSettingsColumnRule> columnRules = new HashMap<>();

    @XmlElement(name = "column-mapping")
    @XmlJavaTypeAdapter(VendorSettingsColumnMapAdapter.class)
    private Map<String, VendorSettingsColumnMap> columnMapping = new HashMap<>();

    @XmlElement(name = "queries")
    @XmlJavaTypeAdapter(VendorSettingsQueriesAdapter.class)
    private Map<String, String> queries = new HashMap<>();

    @Override
    public String toString() {
        // Leaves out the column rules and the column mapping.
        return "VendorSettings{"
                + "\nproperties=" + properties
                + ",\nqueries=" + queries
                + "\n}";
    }

    Map<String, String> getProperties() {
        return properties;
    }

    Map<Integer, VendorSettingsColumnRule> getColumnRules() {
        return columnRules;
    }

    Map<String, VendorSettingsColumnMap> getColumnMapping() {
        return columnMapping;
    }

    Map<String, String> getQueries() {
        return queries;
    }

}
