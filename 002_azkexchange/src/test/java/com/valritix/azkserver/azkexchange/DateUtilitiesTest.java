/*
 * Tests the date helper's formatting, parsing and period rounding. Parsing accepts ISO with T, a
 * space separator, a bare date and a bare time, and gives null for empty or unknown text.
 * getPeriod splits the year into blocks of the given number of months counted from January.
 */
package com.valritix.azkserver.azkexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class DateUtilitiesTest {

    DateUtilities dates = DateUtilities.instance();

    @Test
    void formatAndParseReadEachOtherAndMidnightHasNoTime() {
        assertEquals("2024-03-05T14:30:00.000", dates.formatDateTime(Timestamp.valueOf("2024-03-05 14:30:00")));
        assertEquals("2024-03-05", dates.formatDateTime(Timestamp.valueOf("2024-03-05 00:00:00")));
        assertEquals(Timestamp.valueOf("2024-03-05 14:30:00"), dates.parseDateTime("2024-03-05T14:30:00.000"));
        assertEquals(Timestamp.valueOf("2024-03-05 14:30:00.5"), dates.parseDateTime("2024-03-05 14:30:00.500"));
        assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), dates.parseDateTime("2024-03-05"));
        // A time with no date lands on 1970-01-01 in the local zone that Timestamp.valueOf also
        // uses.
        assertEquals(Timestamp.valueOf("1970-01-01 14:30:00"), dates.parseDateTime("14:30:00.000"));
        assertNull(dates.parseDateTime(""));
        assertNull(dates.parseDateTime("05.03.2024"));
    }

    @Test
    void getPeriodRoundsDownToThePeriodAndStopsAtTheYearsEnd() {
        // With 3-month blocks, May falls in months 4 to 6, so the period runs from April 1 to the
        // last millisecond of June 30.
        DateUtilities.Period quarter = DateUtilities.getPeriod(Timestamp.valueOf("2024-05-31 12:00:00"), 3);
        assertEquals(Timestamp.valueOf("2024-04-01 00:00:00").getTime(), quarter.startDate.getTime());
        assertEquals(Timestamp.valueOf("2024-06-30 23:59:59.999").getTime(), quarter.endDate.getTime());
        // With 5-month blocks starting Jan, Jun and Nov, December lies in the third, which is cut
        // at December 31 instead of running into the next year.
        DateUtilities.Period last = DateUtilities.getPeriod(Timestamp.valueOf("2024-12-10 00:00:00"), 5);
        assertEquals(Timestamp.valueOf("2024-11-01 00:00:00").getTime(), last.startDate.getTime());
        assertEquals(Timestamp.valueOf("2024-12-31 23:59:59.999").getTime(), last.endDate.getTime());
    }
}
