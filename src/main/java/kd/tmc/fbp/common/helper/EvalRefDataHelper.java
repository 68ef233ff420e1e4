/*
 * Helpers for the bank-evaluation indicators: the date-range filter, the expressions that turn a
 * null amount into 0, and the total of a DataSet's amount column.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

public class EvalRefDataHelper {

    /**
     * The field falls on a day from fromDate to toDate, both days included.
     */
    public static QFilter getDateFilter(String field, Date fromDate, Date toDate) {
        return new QFilter(field, ">=", DateUtils.getDayStart(fromDate, 0)).and(field, "<", DateUtils.getDayStart(toDate, 1));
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
