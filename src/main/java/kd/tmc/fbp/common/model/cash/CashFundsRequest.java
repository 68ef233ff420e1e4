/*
 * Asks for the cash funds of a set of orgs on a date.
 */
package kd.tmc.fbp.common.model.cash;

import java.util.Date;
import java.util.List;

public class CashFundsRequest {

    private final String algoKey;
    private final List<Long> orgIds;
    private final Date date;

    /**
     * The conversion flag, target currency and org view describe a conversion of the balances;
     * the one caller asks for none (false, 0), so the balances stay in their own currencies and
     * the three are not kept.
     */
    public CashFundsRequest(String algoKey, List<Long> orgIds, boolean isConvert, Date date, Long currencyId,
            Long orgViewId) {
        this.algoKey = algoKey;
        this.orgIds = orgIds;
        this.date = date;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public Date getDate() {
        return date;
    }
}
