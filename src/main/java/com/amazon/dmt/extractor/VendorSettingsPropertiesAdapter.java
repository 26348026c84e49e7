/*
 * Converts between a list of property elements with name and value attributes and the plain
 * name-to-value map that VendorSettings uses for both its properties and queries sections.
 * Unmarshal fills the map in document order, so a repeated name keeps its last value. Marshal
 * creates one Property for each map entry.
 */
package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;

class VendorSettingsPropertiesAdapter
        extends XmlAdapter<VendorSettingsPropertiesAdapter.PropertiesMap, Map<String, String>> {

    @Override
    public Map<String, String> unmarshal(PropertiesMap adaptedMap) throws Exception {
        Map<String, String> result = new HashMap<>();

        adaptedMap.getProperty()
                .stream()
                .forEach(property -> result.put(property.getName(), property.getValue()));

        return result;
    }

    @Override
    public PropertiesMap marshal(Map<String, String> map) throws Exception {
        PropertiesMap result = new PropertiesMap();

        map.entrySet().stream()
                .map(mapEntry -> new Property(mapEntry.getKey(), mapEntry.getValue()))
                .forEach(item -> result.getProperty().add(item));

        return result;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class PropertiesMap {

        /**
         * Without an annotation, JAXB names each item after the field, so entries are read as
         * property elements.
         */
        private List<Property> property = new ArrayList<>();

        public List<Property> getProperty() {
            return property;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Property {

        @XmlAttribute
        private String name;

        @XmlAttribute
        private String value;

        /**
         * JAXB needs a no-argument constructor to build instances while reading.
         */
        Property() {
        }

        Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

    }
}
