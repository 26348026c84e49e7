/*
 * Writes a ZonedDateTime as "yyyy-MM-dd HH:mm:ss" in UTC without the zone, so 10:00 at +02:00 is
 * written as 08:00:00.
 */
package com.amazon.dmt.json;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeSerializer extends AbstractDateTimeSerializer<ZonedDateTime> {
    public static final DateTimeSerializer UTC_SERIALIZER = new DateTimeSerializer();

    public DateTimeSerializer() {
        super(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC));
    }
}
