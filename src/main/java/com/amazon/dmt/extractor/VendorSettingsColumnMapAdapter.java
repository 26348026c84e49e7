/*
 * Converts between the list of column-map elements and a map keyed by data type. Unmarshalling
 * lower-cases each data-type, and VendorExtractorImpl.getColumnRule also lower-cases, so lookups
 * ignore case. Marshalling writes copies of the values back as a list.
 */
package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

class VendorSettingsColumnMapAdapter
        extends XmlAdapter<VendorSettingsColumnMapAdapter.ColumnMapMap, Map<String, VendorSettingsColumnMap>> {

    @Override
    public Map<String, VendorSettingsColumnMap> unmarshal(ColumnMapMap adaptedMap) throws Exception {
        Map<String, VendorSettingsColumnMap> result = new HashMap<>();

        adaptedMap.getList()
                .stream()
                .forEach(item -> {
                    // Every element needs a data-type attribute. Types that differ only in case
                    // collide, and the later element replaces the earlier one.
                    result.put(item.getDataType().toLowerCase(), item);
                });

        return result;
    }

    @Override
    public ColumnMapMap marshal(Map<String, VendorSettingsColumnMap> map) throws Exception {
        ColumnMapMap result = new ColumnMapMap();

        map.entrySet().stream()
                .map(mapEntry -> new VendorSettingsColumnMap(mapEntry.getValue()))
                .forEach(item -> result.getList().add(item));

        return result;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class ColumnMapMap {

        @XmlElement(name = "column-map")
        private List<VendorSettingsColumnMap> list = new ArrayList<>();

        public List<VendorSettingsColumnMap> getList() {
            return list;
        }

    }
}
