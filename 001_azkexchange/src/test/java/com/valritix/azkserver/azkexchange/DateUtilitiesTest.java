/*
 * Checks that the shared date helper's formatter and parser read each other's output: a timestamp
 * with a time of day is written in ISO form with milliseconds, and one at midnight is written as a
 * bare date.
 */
package com.valritix.azkserver.azkexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class DateUtilitiesTest {

    @Test
    void formatAndParseReadEachOther() {
        DateUtilities dates = DateUtilities.instance();
        assertEquals("2024-03-05T14:30:00.000", dates.formatDateTime(Timestamp.valueOf("2024-03-05 14:30:00")));
        // Midnight loses its time part entirely, so the parser must also accept a bare date, as
        // the later assertion checks.
        assertEquals("2024-03-05", dates.formatDateTime(Timestamp.valueOf("2024-03-05 00:00:00")));
        assertEquals(Timestamp.valueOf("2024-03-05 14:30:00"), dates.parseDateTime("2024-03-05T14:30:00.000"));
        assertEquals(Timestamp.valueOf("2024-03-05 14:30:00"), dates.parseDateTime("2024-03-05 14:30:00.000"));
        assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), dates.parseDateTime("2024-03-05"));
        // A day-first dotted date matches no accepted pattern and gives null rather than an
        // exception.
        assertNull(dates.parseDateTime("05.03.2024"));
    }
}
