package com.amazon.dmt.jaxb;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * An abstract class for the date time adapter, will be implemented by other adapters
 * for adapting different JSR310 (Date and Time API) objects.
 */
class AbstarctDateTimeAdapter<T extends TemporalAccessor> extends XmlAdapter<String, T> {
    private final DateTimeFormatter formatter;
    private final TemporalQuery<? extends T> temporalQuery;

    protected AbstarctDateTimeAdapter(DateTimeFormatter formatter, TemporalQuery<? extends T> temporalQuery) {
        this.formatter = formatter;
        this.temporalQuery = temporalQuery;
    }

    @Override
    public T unmarshal(String dateTime) throws Exception {
        // A null string unmarshals to null. Text the formatter cannot parse, or fields the query
        // cannot turn into T, raise a DateTimeException.
        return dateTime != null? formatter.parse(dateTime, temporalQuery) : null;
    }

    @Override
    public String marshal(T adapter) throws Exception {
        return toString(adapter);
    }
    
    /**
     * Returns null for null, so a missing value stays absent. This method declares its own T, so
     * it accepts any TemporalAccessor.
     */
    public final <T extends TemporalAccessor> String toString( T dateTime ) {
        if (dateTime != null)
            return formatter.format(dateTime);
        return null;
    }
}
