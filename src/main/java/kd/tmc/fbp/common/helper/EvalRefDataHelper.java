/*
 * Helpers for the bank-evaluation indicators: the date-range filter, the expressions that turn a
 * null amount into 0, and the total of a DataSet's amount column.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class EvalRefDataHelper {

    /**
     * The field falls on a day from fromDate to toDate, both days included.
     */
    public static QFilter getDateFilter(String field, Date fromDate, Date toDate) {
        return new QFilter(field, ">=", startOfDay(fromDate, 0)).and(field, "<", startOfDay(toDate, 1));
    }

    private static Date startOfDay(Date date, int daysLater) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, daysLater);
        return day.getTime();
    }

    /**
     * One expression per field, giving the field's value, or 0 where it is null.
     */
    public static String[] calcFieldExpress(String[] fields) {
        return Arrays.stream(fields).map(f -> "case when " + f + " = null then 0 else " + f + " end").toArray(String[]::new);
    }

    /**
     * The sum of the amount column, with two decimals.
     */
    public static String getTotalAmount(DataSet dataSet) {
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : dataSet) {
            total = total.add(row.getBigDecimal("amount"));
        }
        return String.format("%.2f", total);
    }
}
