/*
 * Formats and parses dates with cached SimpleDateFormat patterns, and computes calendar periods
 * and truncated dates. Callers get an object through instance(), which keys a weak map by the
 * current thread, so each thread reuses its own formatters; SimpleDateFormat keeps mutable state
 * and is not thread-safe. Each pattern is built on first use through LazyValue. The static helpers
 * firstDayOfYear, getPeriod and truncateTime each work on a fresh Calendar in the default time
 * zone and share no state with the formatters.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.logging.Log;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

public class DateUtilities {        

    /**
     * Timestamp at epoch millisecond 0.
     */
    public static Timestamp MIN_DATE = new Timestamp(0);

    /**
     * User-facing patterns (day.month.year and hours:minutes), reached only through
     * formatUserDateTime.
     */
    private LazyValue userDateFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("dd.MM.yyyy");
        };
    };
    
    private LazyValue userTimeFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("HH:mm");
        };
    };
    
    /**
     * Machine patterns: formatDate joins date and time with 'T', and parseDateTime chooses among
     * these by the input's length and shape.
     */
    private LazyValue dateFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        };
    };
    
    private LazyValue timeFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS");
        };
    };
    
    private LazyValue datetimeFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        };
    };

    private LazyValue datetimeFormat2 = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
        };
    };

    private LazyValue yearFormat = new LazyValue() {
        protected Object calculateValue() {
            return new SimpleDateFormat("yyyy");
        };
    };
    
    public String formatDateTime(Date date) {
        return formatDateTime(date, false);
    }

    public String formatDateTime(Date date, boolean dateOnly) {
        return formatDate(date, dateFormat, timeFormat, dateOnly); 
    }

    public String formatUserDateTime(Date date, boolean dateOnly) {
        return formatDate(date, userDateFormat, userTimeFormat, dateOnly);
    }
    
    /**
     * Returns the date part, then 'T', then the time part, and gives an empty string for a null
     * date rather than failing. For example, 14:30 with the user patterns gives the day.month.year
     * text followed by T14:30.
     */
    private String formatDate(Date date, LazyValue dateFormatValue, LazyValue timeFormatValue, boolean dateOnly) {
        if (date == null) return "";
        String result = ((DateFormat)dateFormatValue.getValue()).format(date);
        if (dateOnly) return result;
        String time = ((DateFormat)timeFormatValue.getValue()).format(date);
        // The time is dropped at exact midnight, for the HH:mm user pattern too.
        if (((DateFormat)timeFormat.getValue()).format(date).equals("00:00:00.000")) return result;
        result += 'T';
        result += time;
        return result;
    }
    
    public Timestamp parseDateTime(String value) {
        try{
            if (value == null || value.length() == 0) return null;
            // Input of 10 characters is read as yyyy-MM-dd. Input of 12 characters is read as
            // HH:mm:ss.SSS, and its date part defaults to the epoch's first day. Otherwise, a 'T'
            // after the first character selects the 'T'-joined pattern, and anything else the
            // space-joined one.
            if (value.length() == 10) return new Timestamp(((DateFormat)dateFormat.getValue()).parse(value).getTime());            
            if (value.length() == 12) return new Timestamp(((DateFormat)timeFormat.getValue()).parse(value).getTime());            
            if (value.indexOf("T") > 0) return new Timestamp(((DateFormat)datetimeFormat.getValue()).parse(value).getTime());            
            return new Timestamp(((DateFormat)datetimeFormat2.getValue()).parse(value).getTime());            
        }
        catch (ParseException e) {
            Log.write("System", e);
            return null;    
        }           
    }
    
    /**
     * Moves to the first of January in the default zone but keeps the time of day, so 15:20 on any
     * day gives 15:20 on the first of January of that year.
     */
    public static Timestamp firstDayOfYear(Timestamp date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getTime());
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(c.getTime().getTime());        
    }

    /**
     * Mutable pair of bounds. getPeriod fills it with an inclusive start and an end at the last
     * millisecond of the period, and toString prints null for a missing bound.
     */
    public static class Period {
        
        public Period(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date startDate;
        public Date endDate;
        
        public String toString() {
            return String.valueOf(startDate) + " - " + String.valueOf(endDate);
        }
    }
    
    /**
     * Orders periods by ascending start date, so both startDate values must be non-null.
     */
    public static class PeriodStartDateComparator implements Comparator<DateUtilities.Period> {
        public int compare(Period a, Period b) {
            return a.startDate.compareTo(b.startDate);
        }
    }
    
    /**
     * Возвращает данные по периоду, в который попадает дата date.
     * Периоды формируются начиная с января.
     * Например если параметр periodMonths = 3, то будут формироваться 
     * поквартальные интервалы.
     * @param date Дата, для которой определяется период
     * @param periodMonths Длительность периода в месяцах. Если меньше 
     * или равно нулю, выбрасывается RuntimeException
     * @return Возвращаемые значения startDate, endDate
     */
    public static Period getPeriod(Date date, int periodMonths) {
                
        if (periodMonths <= 0)
            throw new RuntimeException("Invalid period: " + periodMonths);

        Calendar c = Calendar.getInstance();
        
        // A null date falls back to the current moment from Calendar.getInstance.
        if (date != null)
            c.setTime(date);
        
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        // Rounds the zero-based month down to a multiple of periodMonths. With 3 and August (month
        // 7), 3*(7/3)=6 gives July.
        c.set(Calendar.MONTH, periodMonths * (c.get(Calendar.MONTH) / periodMonths));
        
        Period result = new Period(c.getTime(), null);
        
        // If the next boundary would pass December, the period ends at the year's end instead.
        // With 5 months and December (11), the start is November and 10+5=15>11, so the end is
        // taken from January of the next year; periods never cross a calendar year.
        if (c.get(Calendar.MONTH) + periodMonths > c.getActualMaximum(Calendar.MONTH)) {
            c.add(Calendar.YEAR, 1);
            c.set(Calendar.MONTH, c.getActualMinimum(Calendar.MONTH));
        }
        else            
            c.add(Calendar.MONTH, periodMonths);
        
        // Stepping back 1 ms turns the next period's start into an inclusive end, such as the last
        // millisecond of September for the July quarter.
        c.add(Calendar.MILLISECOND, -1);
        
        result.endDate = c.getTime();
        
        return result;
    }    

    /**
     * Возвращает дату без времени
     * @param date Исходная дата
     * @return результат
     */
    public static Date truncateTime(Date date) {
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(date) ;
        // AM_PM set to AM with HOUR set to 0 gives local midnight through the 12-hour fields.
        rightNow.set(rightNow.AM_PM, Calendar.AM);
        rightNow.set(rightNow.HOUR, 0);
        rightNow.set(rightNow.MINUTE, 0);
        rightNow.set(rightNow.MILLISECOND, 0);
        rightNow.set(rightNow.SECOND, 0);
        rightNow.set(rightNow.SECOND, 0);

        return rightNow.getTime();
    }

    public String formatYear(Date date) {
        return ((DateFormat)yearFormat.getValue()).format(date);
    }

    /**
     * Weak keys let a thread's entry be dropped once its Thread object is collected.
     */
    private final static Map _cache = new WeakHashMap();
    
    /**
     * Lookup and insert happen under one lock, so each key gets exactly one instance even when
     * threads race.
     */
    private static DateUtilities instance(Object key) {
        synchronized (_cache) {
            DateUtilities result = (DateUtilities)_cache.get(key);
            if (result == null) {
                result = new DateUtilities();
                _cache.put(key, result);
            }
            return result;
        }
    }
    
    public static DateUtilities instance() {
        return instance(Thread.currentThread());
    }
}
