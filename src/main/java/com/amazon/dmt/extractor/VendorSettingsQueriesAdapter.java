/*
 * Converts between a String-to-String map and a list of query elements that JAXB can read from and
 * write to XML. On unmarshal, each Query's key attribute and text value become one map entry. On
 * marshal, each map entry becomes a new Query appended to a fresh QueriesMap. Both nested classes
 * use field access, so JAXB reads and writes their private fields directly.
 */
package com.amazon.dmt.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

class VendorSettingsQueriesAdapter extends XmlAdapter<VendorSettingsQueriesAdapter.QueriesMap, Map<String, String>> {

    @Override
    public Map<String, String> unmarshal(QueriesMap adaptedMap) throws Exception {
        // If the XML holds two queries with the same key, the later one overwrites the earlier one
        // in this map.
        Map<String, String> result = new HashMap<>();
        adaptedMap.getQuery().stream()
                .forEach(query -> result.put(query.getKey(), query.getValue()));
        return result;
    }

    @Override
    public QueriesMap marshal(Map<String, String> map) throws Exception {
        QueriesMap result = new QueriesMap();
        map.entrySet().stream()
                .map(mapEntry -> new Query(mapEntry.getKey(), mapEntry.getValue()))
                .forEach(item -> result.getQuery().add(item));
        return result;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class QueriesMap {

        /**
         * Created eagerly so that marshal can add to the list through getQuery without a null
         * check.
         */
        private List<Query> query = new ArrayList<>();

        public List<Query> getQuery() {
            return query;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Query {

        @XmlAttribute
        private String key;
        @XmlValue
        private String value;

        /**
         * The no-argument constructor lets JAXB create an instance before it fills the fields.
         */
        Query() {
        }

        Query(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
