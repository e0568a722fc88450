/*
 * Static helpers that convert between Date and ISO 8601 strings through ISO8601Utils, passing null
 * through unchanged. They also test whether a date or a time of day falls in a range, with both
 * bounds counted as inside.
 */
package io.veldanix.lighthouse.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date dateFromString(String date) {
        if (date == null) {
            return null;
        }
        return ISO8601Utils.parse(date);
    }

    public static String stringFromDate(Date date) {
        if (date == null) {
            return null;
        }
        return ISO8601Utils.format(date);
    }

    public static int currentWeekday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Formats only hours, minutes and seconds and parses them back, so the result keeps the time
     * of day on the formatter's default day and drops the milliseconds. Two Dates on different
     * days with the same clock time therefore compare equal.
     */
    public static Date timeFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(date);
        try {
            return sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Both bounds are inclusive through equals, which compares exact milliseconds.
     */
    public static boolean isDateBetweenDates(Date date, Date startDate, Date endDate) {
        return (date.after(startDate) && date.before(endDate))
                || (date.equals(startDate)) || (date.equals(endDate));
    }

    /**
     * Compares clock times only. For example, with start 22:00 and end 02:00, a time of 23:00 is
     * after the start but not before the end, so the result is false unless the time equals one of
     * the bounds.
     */
    public static boolean isTimeBetweenTime(Date time, Date startTime, Date endTime) {
        time = timeFromDate(time);
        startTime = timeFromDate(startTime);
        endTime = timeFromDate(endTime);
        return (time.after(startTime) && time.before(endTime))
                || (time.equals(startTime)) || (time.equals(endTime));
    }

}
