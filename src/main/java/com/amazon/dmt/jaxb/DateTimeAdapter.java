package com.amazon.dmt.jaxb;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Adapter for the format yyyy-MM-dd HH:mm:ss to ZonedDateTime and vice
 * versa.
 */
public class DateTimeAdapter extends AbstarctDateTimeAdapter<ZonedDateTime> {
    public DateTimeAdapter() {
        // Formatting writes only the local date and time; the zone is not written.
        super(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), ZonedDateTime::from);
    }
}
