/*
 * Computes, for each requested financial organisation, the settled volume of bank transaction
 * details in bei_transdetail for the given companies at that organisation's banks, with bizdate in
 * the request's range. Debit and credit amounts are summed per currency, converted together
 * through AmountTransHelper at today's rate into the currency with id rmbCurrency, and rewritten
 * by the expression from EvalRefDataHelper.calcFieldExpress. They are then added into one amount
 * column whose total becomes the item value. With countries requested, transactions are narrowed
 * to banks in those countries and a two-decimal per-country breakdown listing every requested
 * country is attached.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 结算总额
 */
public class TotalSettleAmountRefData implements IEvaluationRefData {
    /**
     * Both columns are converted and rewritten together; the set built from this array tells the
     * rate conversion which columns to convert.
     */
    private static final String[] AMOUNT_FIELDS = {"debitamount", "creditamount"};

    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
        List<Long> finOrgIds = request.getFinOrgIds();
        List<Long> countryIds = request.getCountrys();
        String refIndexNo = request.getKey();
        Long rmbCurrency = 1L;
        Long orgViewId = 8L;
        Map<String, Object> extMap = request.getExtMap();
        List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
        Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
        List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
        // Built once outside the loop, so every organisation covers the same bizdate range.
        QFilter dateFilter = EvalRefDataHelper.getDateFilter("bizdate", request.getFromDate(), request.getToDate());
        Set<Long> finOrgSet = new HashSet<>(finOrgIds);
        for (Long finOrgId : finOrgSet) {
            Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("bank.id", "in", allFinOrgIds));
            filters.add(new QFilter("company.id", "in", allOrgIds));
            filters.add(dateFilter);
            if (EmptyUtil.isNoEmpty(countryIds)) {
                filters.add(new QFilter("bank.country", "in", countryIds));
            }

            DataSet transDetailDs = QueryServiceHelper.queryDataSet(TotalSettleAmountRefData.class.getName(), "bei_transdetail",
                    "currency, bank.country as country, debitamount, creditamount", filters.toArray(new QFilter[0]), null);

            if (EmptyUtil.isNoEmpty(countryIds)) {
                // Two sums in one groupBy keep debit and credit separate through conversion; they
                // are combined only afterwards.
                DataSet rows = transDetailDs.groupBy(new String[]{"currency", "country"}).sum("debitamount").sum("creditamount").finish();
                DataSet rateDataSet = AmountTransHelper.tranDataSetRate(rows, orgViewId,
                        rmbCurrency, "currency", new HashSet(Arrays.asList(AMOUNT_FIELDS)), DateUtils.getCurrentDate());
                rateDataSet = rateDataSet.updateFields(AMOUNT_FIELDS, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELDS));

                // Example: a group with a converted debit of 30 and credit of 70 gets amount 100,
                // so both directions add to the volume instead of netting.
                rateDataSet = rateDataSet.addField("debitamount + creditamount", "amount");

                // The total consumes a copy, so rateDataSet can still be grouped by country for
                // the breakdown.
                RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(rateDataSet.copy()));
                Map<Long, String> countryAmount = new HashMap<>();
                DataSet countryDs = rateDataSet.groupBy(new String[]{"country"}).sum("amount").finish();
                Set<Long> countrySet = new HashSet<>(countryIds);
                // Only requested countries are mapped; sums for any other country are discarded.
                for (Row row : countryDs) {
                    Long countryId = row.getLong("country");
                    for (Long country : countrySet) {
                        if (Objects.equals(country, countryId)) {
                            countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
                        }
                    }
                }
                // Requested countries without transactions get "0.00", so the map always covers
                // the full requested set.
                for (Long country : countrySet) {
                    if (!countryAmount.containsKey(country)) {
                        countryAmount.put(country, String.format("%.2f", BigDecimal.ZERO));
                    }
                }
                // The intermediate data sets are closed only after the total has read its copy and
                // the breakdown map has been filled.
                countryDs.close();
                rateDataSet.close();
                rows.close();
                refDataItem.setCountryData(countryAmount);
                refDataItems.add(refDataItem);

            } else {
                DataSet rows = transDetailDs.groupBy(new String[]{"currency"}).sum("debitamount").sum("creditamount").finish();
                DataSet rateDataSet = AmountTransHelper.tranDataSetRate(rows, orgViewId,
                        rmbCurrency, "currency", new HashSet(Arrays.asList(AMOUNT_FIELDS)), DateUtils.getCurrentDate());
                rateDataSet = rateDataSet.updateFields(AMOUNT_FIELDS, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELDS));

                rateDataSet = rateDataSet.addField("debitamount + creditamount", "amount");
                refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(rateDataSet)));
            }
        }
        return refDataItems;
    }
}
