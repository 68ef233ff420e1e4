/*
 * Stand-in for the host platform's API, no part of the product: base data services. Base data is
 * usable by the org that created it, and exchange rates come from the runner's input.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * The latest rate from one currency to another that applies on the date, or null when there is
     * none.
     */
    public static BigDecimal getExchangeRate(Long fromCurrency, Long toCurrency, Date date) {
        Object[] latest = null;
        for (Object[] rate : Store.RATES) {
            if (Store.compare(rate[0], fromCurrency) == 0 && Store.compare(rate[1], toCurrency) == 0
                    && !((Date) rate[3]).after(date) && (latest == null || ((Date) rate[3]).after((Date) latest[3]))) {
                latest = rate;
            }
        }
        return latest == null ? null : new BigDecimal(latest[2].toString());
    }
}
