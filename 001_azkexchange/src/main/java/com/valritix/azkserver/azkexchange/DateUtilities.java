/*
 * Formats Date values as text and parses text back into Timestamp values using fixed
 * SimpleDateFormat patterns, and computes calendar periods such as quarters or half-years. The
 * date patterns are held per DateUtilities object, each built by a LazyValue's calculateValue and
 * read through getValue. instance() hands out one object per calling thread, kept in a WeakHashMap
 * keyed by the Thread, so no SimpleDateFormat is shared between threads that go through it. Static
 * helpers such as getPeriod, truncateTime and firstDayOfYear use a fresh Calendar on each call.
 */
package com.valritix.azkserver.azkexchange;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class DateUtilities {

    private static final Logger log = LoggerFactory.getLogger(DateUtilities.class);

    /**
     * Epoch instant (millisecond 0), exposed as a mutable public static field.
     */
    public static Timestamp MIN_DATE = new Timestamp(0);

    private LazyValue userDateFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("dd.MM.yyyy");
        }
    };

    private LazyValue userTimeFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("HH:mm");
        }
    };

    private LazyValue dateFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private LazyValue timeFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS");
        }
    };
    
    private LazyValue datetimeFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
    };
    
    private LazyValue datetimeFormat2 = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
        }
    };
    
    private LazyValue yearFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy");
        }
    };

    public String formatDateTime(Date date) {
        return formatDateTime(date, false);
    }

    /**
     * Uses the ISO-like "yyyy-MM-dd" and "HH:mm:ss.SSS" patterns; noTime drops the time part.
     */
    public String formatDateTime(Date date, boolean noTime) {
        return formatDate(date, dateFormat, timeFormat, noTime);
    }

    /**
     * Same as formatDateTime but with the "dd.MM.yyyy" and "HH:mm" display patterns.
     */
    public String formatUserDateTime(Date date, boolean noTime) {
        return formatDate(date, userDateFormat, userTimeFormat, noTime);
    }

    private String formatDate(Date date, LazyValue dateFormat, LazyValue timeFormat, boolean noTime) {
        // A null date yields an empty string rather than an exception.
        if (date == null)
            return "";
        String datePart = ((DateFormat)dateFormat.getValue()).format(date);
        if (noTime)
            return datePart;
        String timePart = ((DateFormat)timeFormat.getValue()).format(date);
        if (((DateFormat)this.timeFormat.getValue()).format(date).equals("00:00:00.000"))
            return datePart;
        // Date and time are joined with a literal 'T'.
        return datePart + 'T' + timePart;
    }

    /**
     * Picks the pattern by input shape: 10 characters means "yyyy-MM-dd", 12 means "HH:mm:ss.SSS",
     * a 'T' after the first character means the 'T'-separated date-time, and anything else is
     * parsed as date and time separated by a space.
     */
    public Timestamp parseDateTime(String date) {
        try {
            // Null or empty input returns null, as does any text that fails to parse.
            if (date == null || date.length() == 0)
                return null;
            if (date.length() == 10)
                return new Timestamp(((DateFormat)dateFormat.getValue()).parse(date).getTime());
            if (date.length() == 12)
                return new Timestamp(((DateFormat)timeFormat.getValue()).parse(date).getTime());
            if (date.indexOf("T") > 0)
                return new Timestamp(((DateFormat)datetimeFormat.getValue()).parse(date).getTime());
            else
                return new Timestamp(((DateFormat)datetimeFormat2.getValue()).parse(date).getTime());
        } catch (ParseException e) {
            log.error("System", e);
            return null;
        }
    }

    /**
     * Plain holder of two public, mutable bounds.
     */
    public static class Period {

        public Period(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public String toString() {
            return startDate + " - " + endDate;
        }
        
        public Date startDate;

        public Date endDate;
    }

    //Создает период, границы которого полностью включают указанную дату
    public static Period getPeriod(Date date, int months) {
        // Zero or negative lengths are rejected before any calendar work.
        if (months <= 0)
            throw new RuntimeException("Invalid period: " + months);
        Calendar startDate = Calendar.getInstance();
        // A null date means the current moment.
        if (date != null)
            startDate.setTime(date);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
        // Rounds the month index (0 = January) down to a multiple of months; with months = 3 and
        // month 7 the start becomes month 6.
        startDate.set(Calendar.MONTH, months * (startDate.get(Calendar.MONTH) / months));
        Period period = new Period(startDate.getTime(), null);
        // endDate is the same Calendar object as startDate; the start is already captured in
        // period as a separate Date, so moving it here does not change period.startDate.
        Calendar endDate = startDate;
        // If the period would pass December, it is cut at year end: with months = 5 and start
        // month 10, 10 + 5 = 15 > 11, so the end becomes January of the next year.
        if (endDate.get(Calendar.MONTH) + months > endDate.getActualMaximum(Calendar.MONTH)) {
            endDate.add(Calendar.YEAR, 1);
            endDate.set(Calendar.MONTH, endDate.getActualMinimum(Calendar.MONTH));
        } else
            endDate.add(Calendar.MONTH, months);
        // Stepping back one millisecond makes the end the last instant still inside the period.
        endDate.add(Calendar.MILLISECOND, -1);
        period.endDate = endDate.getTime();
        return period;
    }

    /**
     * Orders Period objects by ascending startDate; any other element type causes a
     * ClassCastException from the cast.
     */
    public static class PeriodStartDateComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            return ((Period)o1).startDate.compareTo(((Period)o2).startDate);
        }
    }

    /**
     * Setting AM_PM to AM with HOUR 0 moves the time to midnight of the same day.
     */
    public static Date truncateTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR,  0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }
    
    public String formatYear(Date date) {
        // Four-digit year of the date.
        return ((DateFormat)yearFormat.getValue()).format(date);
    }

    /**
     * Keys are Thread objects; an entry can be dropped once its thread is no longer strongly
     * referenced elsewhere.
     */
    private static final Map _cache = new WeakHashMap();

    private static DateUtilities instance(Object key) {
        // WeakHashMap is not synchronized, so lookup and insert happen under the map's own lock.
        synchronized (_cache) {
            DateUtilities res = (DateUtilities) _cache.get(key);
            if (res == null) {
                res = new DateUtilities();
                _cache.put(key, res);
            }
            return res;
        }
    }

    public static DateUtilities instance() {
        return instance(Thread.currentThread());
    }

    public static Timestamp firstDayOfYear(Timestamp date)
    {
        // Keeps the time of day and only moves to January 1 of the same year.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getTime());
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(c.getTime().getTime());
    }
}
