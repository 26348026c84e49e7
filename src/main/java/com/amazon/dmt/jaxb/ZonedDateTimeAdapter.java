package com.amazon.dmt.jaxb;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Adapter for the ISO_ZONED_DATE_TIME format to ZonedDateTime and vice
 * versa.
 */
public class ZonedDateTimeAdapter extends AbstarctDateTimeAdapter<ZonedDateTime> {
    public ZonedDateTimeAdapter() {
        // ISO_ZONED_DATE_TIME writes the offset and any zone ID, so both survive a round trip.
        super(DateTimeFormatter.ISO_ZONED_DATE_TIME, ZonedDateTime::from);
    }
}
