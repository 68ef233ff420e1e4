/*
 * Reads cash funds: the bank balances (bei_bankbalance) that the orgs hold.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;

public class CashFundsCommonHelper {

    /**
     * A DataSet of bank, currency and amount rows: for each bank account of the request's orgs
     * and each of its currencies, the latest balance dated on or before the request's date. The
     * bank is the account's bank in am_accountbank.
     */
    public static DataSet getFundDatas(CashFundsRequest request) {
        QFilter filter = new QFilter("company", "in", request.getOrgIds()).and("bizdate", "<=", request.getDate());
        Map<List<Long>, Long> latestIds = new HashMap<>();
        try (DataSet balances = QueryServiceHelper.queryDataSet(request.getAlgoKey(), "bei_bankbalance",
                "id,accountbank,currency", filter.toArray(), "bizdate")) {
            for (Row row : balances) {
                latestIds.put(Arrays.asList(row.getLong("accountbank"), row.getLong("currency")), row.getLong("id"));
            }
        }
        return QueryServiceHelper.queryDataSet(request.getAlgoKey(), "bei_bankbalance",
                "accountbank.bank as bank,currency,amount", new QFilter("id", "in", latestIds.values()).toArray(), null);
    }
}
