/*
 * Computes, for each requested financial organisation, the total of open, audited credit limit
 * amounts held at that organisation's banks by the given orgs. Amounts are converted through
 * AmountTransHelper into the currency with id rmbCurrencyId at today's rate. The request's extMap
 * must carry allOrgIds and finOrgIdMap; finOrgIdMap maps each requested finOrgId to the set of
 * bank ids whose limits count for it. When countries are requested, rows are narrowed to banks in
 * those countries and each item also carries a two-decimal per-country breakdown listing every
 * requested country.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 总授信额度
 */
public class TotalCreditAmountRefData implements IEvaluationRefData {
    /**
     * Single amount column handed to EvalRefDataHelper.calcFieldExpress, so the converted amount
     * is rewritten by the expression it builds.
     */
    private static final String[] AMOUNT_FIELD = {"amount"};

    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
        List<Long> finOrgIds = request.getFinOrgIds();
        List<Long> countryIds = request.getCountrys();
        Long orgViewId = 8L;
        Long rmbCurrencyId = 1L;
        Map<String, Object> extMap = request.getExtMap();
        List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
        Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");

        String refIndexNo = request.getKey();
        List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
        // Duplicate requested ids are collapsed, so each distinct finOrgId yields exactly one
        // RefDataItem.
        Set<Long> finOrgSet = new HashSet<>(finOrgIds);
        for (Long finOrgId : finOrgSet) {
            Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("banktype", "=", "bd_finorginfo"));
            filters.add(new QFilter("bank.id", "in", allFinOrgIds));
            filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            filters.add(new QFilter("org.id", "in", allOrgIds));
            filters.add(new QFilter("isclose", "=", "0"));
            if (EmptyUtil.isNoEmpty(countryIds)) {
                filters.add(new QFilter("bank.country", "in", countryIds));
            }
            // totalamt is aliased to amount and bank.country to country, so the grouping,
            // conversion and breakdown steps below can use fixed column names.
            DataSet resultDs = QueryServiceHelper.queryDataSet(TotalCreditAmountRefData.class.getName(), "cfm_creditlimit",
                    "currency,bank.country as country,totalamt as amount", filters.toArray(new QFilter[0]), null);


            if (EmptyUtil.isNoEmpty(countryIds)) {
                // Summing per currency and country before conversion means each currency is
                // converted once per country rather than row by row. Country must stay in the key
                // so the breakdown can still be built after conversion.
                DataSet groupDs = resultDs.groupBy(new String[]{"currency", "country"}).sum("amount").finish();
                DataSet transRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId,
                        rmbCurrencyId, "currency", Collections.singleton("amount"), DateUtils.getCurrentDate());
                transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                // copy() is used because a DataSet is consumed once it is iterated; the total
                // reads the copy while transRateDs is regrouped below by country.
                RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs.copy()));

                Map<Long, String> countryAmount = new HashMap<>();
                DataSet countryDs = transRateDs.groupBy(new String[]{"country"}).sum("amount").finish();
                Set<Long> countrySet = new HashSet<>(countryIds);
                // Only countries in the requested set are kept, and rows for other countries are
                // ignored. Example: with a request for {10, 20} and rows for country 10 (5.5) and
                // country 30, only 10 is mapped, to "5.50".
                for (Row row : countryDs) {
                    Long countryId = row.getLong("country");
                    for (Long country : countrySet) {
                        if (Objects.equals(country, countryId)) {
                            countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
                        }
                    }
                }
                // Requested countries with no matching limit get "0.00", so the map always has one
                // entry per distinct requested country.
                for (Long country : countrySet) {
                    if (!countryAmount.containsKey(country)) {
                        countryAmount.put(country, String.format("%.2f", BigDecimal.ZERO));
                    }
                }

                countryDs.close();
                transRateDs.close();
                groupDs.close();
                refDataItem.setCountryData(countryAmount);
                refDataItems.add(refDataItem);

            } else {
                DataSet groupDs = resultDs.groupBy(new String[]{"currency"}).sum("amount").finish();
                DataSet transRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId,
                        rmbCurrencyId, "currency", Collections.singleton("amount"), DateUtils.getCurrentDate());
                transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs)));
                transRateDs.close();
                groupDs.close();
            }
            resultDs.close();
        }
        return refDataItems;
    }

}
