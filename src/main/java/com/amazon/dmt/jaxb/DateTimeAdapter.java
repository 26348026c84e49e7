package com.amazon.dmt.jaxb;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Adapter for the format yyyy-MM-dd HH:mm:ss to ZonedDateTime and vice
 * versa.
 */
public class DateTimeAdapter extends AbstarctDateTimeAdapter<ZonedDateTime> {
    public DateTimeAdapter() {
        // Times are written and read in UTC, as the observer sets them; the zone is not written.
        super(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC), ZonedDateTime::from);
    }
}
