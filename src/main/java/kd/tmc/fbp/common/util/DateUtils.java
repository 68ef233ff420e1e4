/*
 * Date helpers: today without its time, and a date written in a pattern.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
