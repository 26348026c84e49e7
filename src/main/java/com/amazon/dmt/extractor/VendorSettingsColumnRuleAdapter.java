/*
 * Converts between the list of column-rule elements and a map keyed by extract mode, so
 * VendorExtractorImpl can fetch a rule with get(extractMode). Unmarshalling puts each rule under
 * its extract-mode, and marshalling writes a copy of every value back as a list.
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

class VendorSettingsColumnRuleAdapter
        extends XmlAdapter<VendorSettingsColumnRuleAdapter.ColumnRuleMap, Map<Integer, VendorSettingsColumnRule>> {

    @Override
    public Map<Integer, VendorSettingsColumnRule> unmarshal(ColumnRuleMap adaptedMap) throws Exception {
        Map<Integer, VendorSettingsColumnRule> result = new HashMap<>();

        adaptedMap.getList()
                .stream()
                .forEach(item -> {
                    // A duplicate mode replaces the earlier rule, and a rule without an
                    // extract-mode attribute lands under key 0.
                    result.put(item.getExtractMode(), item);
                });

        return result;
    }

    @Override
    public ColumnRuleMap marshal(Map<Integer, VendorSettingsColumnRule> map) throws Exception {
        ColumnRuleMap result = new ColumnRuleMap();

        map.entrySet().stream()
                .map(mapEntry -> new VendorSettingsColumnRule(mapEntry.getValue()))
                .forEach(item -> result.getList().add(item));

        return result;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class ColumnRuleMap {

        /**
         * Each list item is read and written as a column-rule element.
         */
        @XmlElement(name = "column-rule")
        private List<VendorSettingsColumnRule> list = new ArrayList<>();

        public List<VendorSettingsColumnRule> getList() {
            return list;
        }

    }
}
