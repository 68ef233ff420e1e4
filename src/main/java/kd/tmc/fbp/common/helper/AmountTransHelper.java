/*
 * Converts amounts in a DataSet into one currency at the host's exchange rates.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AmountTransHelper {

    /**
     * Multiplies each row's amount fields by the rate from the row's currency to the target
     * currency on the date. The target currency itself has rate 1; a currency without a rate
     * leaves those amounts null.
     */
    public static DataSet tranDataSetRate(DataSet dataSet, Long orgViewId, Long targetCurrencyId, String currencyField,
            Set<String> amountFields, Date date) {
        Set<Long> currencies = new LinkedHashSet<>();
        for (Row row : dataSet.copy()) {
            currencies.add(row.getLong(currencyField));
        }
        String[] fields = amountFields.toArray(new String[0]);
        String[] expressions = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            StringBuilder express = new StringBuilder();
            for (Long currency : currencies) {
                BigDecimal rate = currency == null ? null
                        : currency.equals(targetCurrencyId) ? BigDecimal.ONE
                        : BaseDataServiceHelper.getExchangeRate(currency, targetCurrencyId, date);
                if (rate != null) {
                    express.append(" when ").append(currencyField).append(" = ").append(currency)
                            .append(" then ").append(fields[i]).append(" * ").append(rate.toPlainString());
                }
            }
            expressions[i] = express.length() == 0 ? "null" : "case" + express + " end";
        }
        return dataSet.updateFields(fields, expressions);
    }
}
