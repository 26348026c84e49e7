/*
 * Properties subclass that orders its keys by the order number of the matching record type instead
 * of hash order, so saved telemetry files list entries in a fixed sequence. Subclasses supply the
 * name-to-type lookup.
 */
package com.amazon.diagnostics.telemetry.handler.record;

import com.amazon.diagnostics.telemetry.RecordType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

abstract class S3SortedProperties extends Properties {

    /**
     * keys() and entrySet() are both sorted because Properties.store walks one or the other
     * depending on the JDK.
     */
    @Override
    public synchronized Enumeration<Object> keys() {
        final Enumeration keysEnum = super.keys();
        final Vector keyList = new Vector();
        while(keysEnum.hasMoreElements()){
            keyList.add(keysEnum.nextElement());
        }
        Collections.sort(keyList, new S3KeyComparator());
        return keyList.elements();
    }

    /**
     * Ranks keys by record type order number. Names getByName cannot resolve count as order 0,
     * e.g. orders 5 and 2 compare as 3, so the second key sorts first.
     */
    private class S3KeyComparator implements Comparator<String>, Serializable {
        public int compare(String key1, String key2) {
            final RecordType recordType1 = getByName(key1);
            final RecordType recordType2 = getByName(key2);

            final int orderNo1 = Objects.nonNull(recordType1)?recordType1.getOrderNo():0;
            final int orderNo2 = Objects.nonNull(recordType2)?recordType2.getOrderNo():0;

            return orderNo1 - orderNo2;
        }
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Builds a sorted copy on each call, so changes to the returned set do not reach the
        // properties.
        final TreeMap<Object, Object> treeMap = new TreeMap(new S3KeyComparator());
        final Set<Map.Entry<Object, Object>> entrySet = super.entrySet();
        for (Map.Entry entry : entrySet) {
            treeMap.put(entry.getKey(), entry.getValue());
        }
        return Collections.synchronizedSet(treeMap.entrySet());
    }

    protected abstract RecordType getByName(String key);
}
