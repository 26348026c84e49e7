/*
 * Converts the snapshot's column map to and from a list of column elements. Marshalling copies
 * each entry into a Column, a LOBSnapshotColumn subclass that adds the map key as its index
 * attribute; unmarshalling puts each Column it reads back under that index.
 */
package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;

class LOBSnapshotColumnAdapter extends XmlAdapter<LOBSnapshotColumnAdapter.ColumnsMap, Map<Integer, LOBSnapshotColumn>> {

    @Override
    public Map<Integer, LOBSnapshotColumn> unmarshal(ColumnsMap value) throws Exception {
        // Insertion order follows the XML; if two elements share an index, the later one replaces
        // the earlier. The Column objects themselves become the map values.
        Map<Integer, LOBSnapshotColumn> result = new LinkedHashMap<>();
        value.getColumn().stream()
                .forEach(entry -> result.put(entry.getIndex(), entry));
        return result;
    }

    @Override
    public ColumnsMap marshal(Map<Integer, LOBSnapshotColumn> value) throws Exception {
        ColumnsMap result = new ColumnsMap();
        value.entrySet().stream() //Stream<Map.Entry<Integer,LOBSnapshotColumn>>
                .map(mapEntry ->
                        new Column(mapEntry.getKey(), mapEntry.getValue())) //Stream<Column>
                .forEach(item -> result.getColumn().add(item));
        return result;
    }


    /**
     * With no accessor annotation, JAXB's default binds the public getter, so the list is written
     * as repeated column elements.
     */
    static final class ColumnsMap {
        private List<Column> column;

        ColumnsMap() {
            this.column = new ArrayList<>();
        }


        public List<Column> getColumn() {
            return column;
        }
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Column extends LOBSnapshotColumn {

        @XmlAttribute(name = "index", required = true)
        private Integer index;


        Column() {
            super();
        }

        /**
         * The path is copied from the given value, and the map key becomes the index attribute.
         */
        Column(Integer index, LOBSnapshotColumn value) {
            super(value);
            this.index =index;
        }


        public Integer getIndex() {
            return index;
        }
    }
}
