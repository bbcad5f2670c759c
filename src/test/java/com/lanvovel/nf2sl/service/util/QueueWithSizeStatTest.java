/*
 * Checks that QueueWithSizeStat tracks its size through offer, poll and clear, and that each
 * sizesSlope call records the current size as a sample, fitting a least-squares slope over a
 * window of recent samples. It also parses RFC 5424 timestamps through TimeUtils.
 */
package com.lanvovel.nf2sl.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class QueueWithSizeStatTest {

    @Test
    void countsSizeAndFitsSlopeOverRecentSamples() {
        QueueWithSizeStat<String> q = new QueueWithSizeStat<>();
        // With a single sample of 0 there is nothing to fit, so the slope is 0.
        assertEquals(0.0, q.sizesSlope());
        for (int i = 0; i < 3; i++) {
            q.offer("a");
            q.offer("b");
        }
        assertEquals(6, q.size());
        assertEquals("a", q.poll());
        assertEquals(5, q.size());
        // The samples are now 0 and 5, one step apart, which gives a slope of 5.
        assertEquals(5.0, q.sizesSlope(), 1e-9);
        // samples 0, 5, 7: least-squares slope 3.5, min 0
        q.offer("c");
        q.offer("d");
        assertEquals(3.5, q.sizesSlope(), 1e-9);
        assertEquals(0, q.getMinSize());
        // the window keeps the last samples only, so the early 0 falls out
        for (int i = 0; i < 10; i++) {
            q.sizesSlope();
        }
        assertEquals(7, q.getMinSize());
        // After the ten extra calls, every sample left in the window is 7, so the fitted line is
        // flat.
        assertEquals(0.0, q.sizesSlope(), 1e-9);
        q.clear();
        assertEquals(0, q.size());
        assertNull(q.poll());
        // After clear the newest sample is 0 against the earlier 7s, and the fit turns negative at
        // -1.0.
        assertEquals(-1.0, q.sizesSlope(), 1e-9);
    }

    @Test
    void parsesRfc5424Timestamps() {
        // Six fraction digits become 123456000 nanoseconds, and the numeric offset is kept as
        // +01:00.
        assertEquals(OffsetDateTime.of(2026, 12, 17, 10, 20, 30, 123_456_000, ZoneOffset.ofHours(1)),
                OffsetDateTime.from(TimeUtils.TIMESTAMP_RFC_5424.parse("2026-12-17T10:20:30.123456+01:00")));
        // A Z suffix with no fraction parses as UTC with zero nanoseconds.
        assertEquals(OffsetDateTime.of(2026, 12, 17, 10, 20, 30, 0, ZoneOffset.UTC),
                OffsetDateTime.from(TimeUtils.TIMESTAMP_RFC_5424.parse("2026-12-17T10:20:30Z")));
    }
}
