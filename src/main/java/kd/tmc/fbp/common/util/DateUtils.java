/*
 * Date helpers: the start of a day, today without its time, and a date written in a pattern.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return getDayStart(new Date(), 0);
    }

    /**
     * Midnight at the start of the day that lies daysLater days after the date's own day.
     */
    public static Date getDayStart(Date date, int daysLater) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, daysLater);
        return day.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
