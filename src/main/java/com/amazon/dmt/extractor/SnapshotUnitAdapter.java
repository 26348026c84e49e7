package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * map to list and list to map adapter. it is required for
 * JAXB export to XML format
 *
 * - simplify configuration file,
 * - in memory we will have a Map,
 * - in XML as a List
 */
class SnapshotUnitAdapter extends XmlAdapter<SnapshotUnitAdapter.UnitsMap, Map<String, SnapshotUnit>> {

    @Override
    public Map<String, SnapshotUnit> unmarshal(final UnitsMap adaptedMap) throws Exception {
        final Map<String, SnapshotUnit> result = new LinkedHashMap<>();

        // Each unit is keyed by its unit number as a decimal string, for example 7 becomes "7". If
        // two units share a number, the later one in the list wins.
        adaptedMap
                .getUnit()
                .stream()
                .forEach(entry -> result.put(String.valueOf(entry.getUnit()), entry));

        return result;
    }

    @Override
    public UnitsMap marshal(Map<String, SnapshotUnit> map) throws Exception {
        final UnitsMap result = new UnitsMap();

        // Keys are dropped on write and rebuilt from unit numbers on read. A map keyed by anything
        // else will not round-trip to the same keys.
        map.
                entrySet().
                stream().
                map(mapEntry -> mapEntry.getValue()).
                forEach(item -> result.getUnit().add(item));

        return result;
    }

    /**
     * MAP ADAPTER
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static final class UnitsMap {
        /**
         * With field access, the field name "unit" becomes the XML element name of each item.
         */
        private List<SnapshotUnit> unit = new ArrayList<>();

        public List<SnapshotUnit> getUnit() {
            return unit;
        }
    }
}
