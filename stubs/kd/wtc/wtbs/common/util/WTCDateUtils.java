// Stand-in of the platform class: date helpers on whole days.
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WTCDateUtils {
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date getZeroDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The open end of a dated range: 2999-12-31. */
    public static Date getMaxEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    public static Date getYesterday(Date date) {
        return addDays(date, -1);
    }

    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Whole days from start to end (end - start). */
    public static int daysBetween(Date start, Date end) {
        return (int) Math.round((getZeroDate(end).getTime() - getZeroDate(start).getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getDayLastDate(Date date) {
        return new Date(addDays(getZeroDate(date), 1).getTime() - 1);
    }

    public static Date getNextDate(Date date) {
        return addDays(date, 1);
    }

    /** Whether the closed ranges [start1, end1] and [start2, end2] overlap. */
    public static boolean hasIntersectionLCRC(Date start1, Date end1, Date start2, Date end2) {
        return !start1.after(end2) && !start2.after(end1);
    }

    public static Date toDate(java.time.LocalDate localDate) {
        return localDate == null ? null : Date.from(localDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    public static Date parseDate(String text, String pattern) throws java.text.ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /** The last moment (23:59:59) of the day. */
    public static Date getDayEnd(Date date) {
        return new Date(getZeroDate(addDays(date, 1)).getTime() - 1000L);
    }

    /** The last moment of the last day of the month. */
    public static Date getEndDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDayEnd(calendar.getTime());
    }
}
