/*
 * Formats time in the phone's default zone: localNow reads the current moment and renders the full
 * weekday, unpadded day, full month name, four-digit year, 24-hour time and zone id in English,
 * while localStamp turns epoch milliseconds into a year-month-day hour:minute stamp.
 */
package com.alvitec.app.system;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * This phone's local time: a long English reading of now with the zone id,
 * and a compact stamp for epoch milliseconds.
 */
public abstract class LocalTimeKt {
    public static final String localNow() {
        return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, HH:mm VV", Locale.ENGLISH));
    }

    public static final String localStamp(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(stampFormat);
    }

    /**
     * Built once and reused; DateTimeFormatter is immutable.
     */
    public static final DateTimeFormatter stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
}
