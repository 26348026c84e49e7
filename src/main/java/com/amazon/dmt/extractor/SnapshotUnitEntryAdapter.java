package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * map to list and list to map adapter. it is required for
 * JAXB export to XML format
 *
 * - simplify configuration file,
 * - in memory we will have a Map,
 * - in XML as a List
 */
class SnapshotUnitEntryAdapter extends XmlAdapter<SnapshotUnitEntryAdapter.EntriesMap, Map<String, SnapshotUnitEntry>> {

    @Override
    public Map<String, SnapshotUnitEntry> unmarshal(EntriesMap adaptedMap) throws Exception {
        final Map<String, SnapshotUnitEntry> result = new LinkedHashMap<>();

        // The unmarshalled Entry object itself becomes the map value, keyed by its file attribute.
        // Duplicate file names keep the last entry.
        adaptedMap.
                getEntry().
                stream().
                forEach(entry -> result.put(entry.getFile(), entry));

        return result;
    }

    @Override
    public EntriesMap marshal(Map<String, SnapshotUnitEntry> map) throws Exception {
        final EntriesMap result = new EntriesMap();

        // Each value is copied into a new Entry that carries the map key as its file. The entries
        // in the map itself are not modified.
        map.
            entrySet().
            stream().
            map(mapEntry -> new Entry(mapEntry.getValue(), mapEntry.getKey())).
            forEach(item -> result.getEntry().add(item));

        return result;
    }

    /**
     * MAP ADAPTER
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static final class EntriesMap {
        /**
         * The field name "entry" becomes the XML element name of each item.
         */
        private List<Entry> entry = new ArrayList<>();

        public List<Entry> getEntry() {
            return entry;
        }
    }


    /**
     * MAP entry
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Entry extends SnapshotUnitEntry {
        // file name
        @XmlAttribute(name = "file", required=true)
        private String file;

        // default constructor for JAXB usage
        Entry() { super(); }

        // copy constructor
        Entry(final SnapshotUnitEntry value){ super(value); }

        // copy constructor + update name of file
        Entry(final SnapshotUnitEntry value, final String file){
            super(value);
            // file is set after the copy, because SnapshotUnitEntry has no file field to copy
            // from.
            this.file = file;
        }

        public String getFile() {
            return file;
        }
    }
}
