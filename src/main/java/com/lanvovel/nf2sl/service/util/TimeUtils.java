package com.lanvovel.nf2sl.service.util;

import java.time.format.DateTimeFormatter;

public final class TimeUtils {

    /**
     * RFC 5424 timestamp: 2026-12-17T10:20:30.123456+01:00 or 2026-12-17T10:20:30Z, the fraction
     * optional.
     */
    public static final DateTimeFormatter TIMESTAMP_RFC_5424 = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private TimeUtils() {
    }
}
