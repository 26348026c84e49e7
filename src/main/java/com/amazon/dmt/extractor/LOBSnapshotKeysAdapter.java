/*
 * Converts the snapshot's key map, column name to value, to a list of key elements that carry
 * column and value attributes, and back again. Order is kept both ways through list insertion and
 * LinkedHashMap.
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

class LOBSnapshotKeysAdapter extends XmlAdapter<LOBSnapshotKeysAdapter.Keys, Map<String, String>> {

    @Override
    public Map<String, String> unmarshal(Keys keys) throws Exception {
        // A repeated column name keeps the last value read.
        Map<String, String> result = new LinkedHashMap<>();
        keys.getKey().stream() //Stream<Key>
                .forEach(item -> result.put(item.getColumn(), item.getValue()));
        return result;
    }

    @Override
    public Keys marshal(Map<String, String> map) throws Exception {
        Keys result = new Keys();
        map.entrySet().stream()
                .forEach(mapEntry ->
                        result.getKey().add(new Key(mapEntry.getKey(), mapEntry.getValue())));
        return result;
    }


    static final class Keys {
        private List<Key> key;

        Keys() {
            this.key = new ArrayList<>();
        }


        public List<Key> getKey() {
            return key;
        }
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Key {
        /**
         * Both attributes take their field names, giving elements such as key with column="ID" and
         * value="7".
         */
        @XmlAttribute
        private String column;
        @XmlAttribute
        private String value;


        Key(){
        }

        Key(String column, String value) {
            this();
            this.column = column;
            this.value = value;
        }


        public String getColumn() {
            return column;
        }

        public String getValue() {
            return value;
        }
    }
}
