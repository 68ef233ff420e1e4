/*
 * Computes, for each requested financial organisation, the loan amount the given orgs drew from
 * that organisation's banks with startintdate in the request's date range. It counts both ordinary
 * loans (loantype loan, where the bank is the creditor) and syndicated loans (loantype sl, where
 * each matching bank's share amount counts). Each part is summed per currency, converted through
 * AmountTransHelper at today's rate into the currency with id rmbCurrencyId, and accumulated. With
 * countries requested, a per-country map is filled first from ordinary loans and then increased by
 * syndicated shares, so the ordinary-loan pass must run first.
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
 * 贷款总额（包括银团）
 */
public class TotalLoanAmountRefData implements IEvaluationRefData {
    private static final String[] AMOUNT_FIELD = {"amount"};

    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
        List<Long> finOrgIds = request.getFinOrgIds();
        List<Long> countryIds = request.getCountrys();
        String refIndexNo = request.getKey();
        Long orgViewId = 8L;
        Long rmbCurrencyId = 1L;
        Map<String, Object> extMap = request.getExtMap();
        List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
        Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
        List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
        // Built once from the request's range and shared by both loan queries, so both parts cover
        // the same period for every organisation.
        QFilter dateFilter = EvalRefDataHelper.getDateFilter("startintdate", request.getFromDate(), request.getToDate());
        Set<Long> finOrgSet = new HashSet<>(finOrgIds);
        for (Long finOrgId : finOrgSet) {
            // The same bank set feeds the creditor filter for ordinary loans and the syndicate
            // bank filter, which ties both parts to the same banks.
            Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filters.add(new QFilter("loantype", "=", "loan"));
            filters.add(new QFilter("org.id", "in", allOrgIds));
            filters.add(new QFilter("creditor", "in", allFinOrgIds));
            filters.add(dateFilter);
            DataSet loanDs = QueryServiceHelper.queryDataSet(TotalLoanAmountRefData.class.getName(), "cfm_loanbill",
                    "currency,creditor,drawamount as amount", filters.toArray(new QFilter[0]), null);
            // totalAmount and countryAmount span both queries for this finOrgId and are recreated
            // per finOrgId, so one organisation's figures never carry into the next.
            BigDecimal totalAmount = BigDecimal.ZERO;
            Map<Long, String> countryAmount = new HashMap<>();
            if (EmptyUtil.isNoEmpty(countryIds)) {
                // The loan query does not return the creditor's country, so bank records in the
                // requested countries are loaded here and joined on creditor.
                DataSet finOrgDs = QueryServiceHelper.queryDataSet(TotalLoanAmountRefData.class.getName() + "queryFinOrgs", "bd_finorginfo", "id,country",
                        new QFilter[]{new QFilter("country", "in", countryIds)}, null);
                // The left join keeps every loan. A loan whose creditor is outside the requested
                // countries gets a null country, so it matches no requested country when the
                // breakdown is built.
                DataSet joinDs = loanDs.leftJoin(finOrgDs).on("creditor", "id").select(new String[]{"currency", "amount"}, new String[]{"country"}).finish();
                DataSet groupDs = joinDs.groupBy(new String[]{"currency", "country"}).sum("amount").finish();

                DataSet loanRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId, rmbCurrencyId, "currency",
                        Collections.singleton("amount"), DateUtils.getCurrentDate());
                loanRateDs = loanRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                for (Row row : loanRateDs.copy()) {
                    totalAmount = totalAmount.add(row.getBigDecimal("amount"));
                }

                DataSet countryDs = loanRateDs.groupBy(new String[]{"country"}).sum("amount").finish();
                Set<Long> countrySet = new HashSet<>(countryIds);
                // The two-decimal strings stored here are parsed back with new BigDecimal in the
                // syndicated pass, so the ordinary-loan part enters each country's sum already
                // rounded to two decimals.
                for (Row row : countryDs) {
                    Long countryId = row.getLong("country");
                    for (Long country : countrySet) {
                        if (Objects.equals(country, countryId)) {
                            countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
                        }
                    }
                }
                countryDs.close();
                loanRateDs.close();
                groupDs.close();
                joinDs.close();
                finOrgDs.close();
            } else {
                // Without countries only the currency grouping is needed; each converted row is
                // then added to totalAmount.
                loanDs = loanDs.groupBy(new String[]{"currency"}).sum("amount").finish();
                DataSet loanRateDs = AmountTransHelper.tranDataSetRate(loanDs, orgViewId, rmbCurrencyId, "currency",
                        Collections.singleton("amount"), DateUtils.getCurrentDate());
                loanRateDs = loanRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                for (Row row : loanRateDs) {
                    totalAmount = totalAmount.add(row.getBigDecimal("amount"));
                }
                loanRateDs.close();
            }
            loanDs.close();

            // The filter list is reused for the syndicated query, so it is cleared first;
            // otherwise the loantype loan and creditor conditions would remain and no sl bill
            // could match.
            filters.clear();
            filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filters.add(new QFilter("loantype", "=", "sl"));
            filters.add(new QFilter("org.id", "in", allOrgIds));
            // Each syndicate entry is its own result row, and only entries whose bank is in
            // allFinOrgIds count, with e_shareamount as that bank's share.
            filters.add(new QFilter("banksyndicate_entry.e_bank.id", "in", allFinOrgIds));
            filters.add(dateFilter);
            if (EmptyUtil.isNoEmpty(countryIds)) {
                filters.add(new QFilter("banksyndicate_entry.e_bank.country", "in", countryIds));
            }
            DataSet slDs = QueryServiceHelper.queryDataSet(TotalLoanAmountRefData.class.getName(), "cfm_loanbill",
                    "currency,banksyndicate_entry.e_bank.country as country,banksyndicate_entry.e_shareamount as amount", filters.toArray(new QFilter[0]), null);

            if (EmptyUtil.isNoEmpty(countryIds)) {
                DataSet groupDs = slDs.groupBy(new String[]{"currency", "country"}).sum("amount").finish();
                DataSet slRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId, rmbCurrencyId, "currency",
                        Collections.singleton("amount"), DateUtils.getCurrentDate());
                slRateDs = slRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));

                for (Row row : slRateDs.copy()) {
                    totalAmount = totalAmount.add(row.getBigDecimal("amount"));
                }
                RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, String.format("%.2f", totalAmount));
                DataSet countryDs = slRateDs.groupBy(new String[]{"country"}).sum("amount").finish();
                Set<Long> countrySet = new HashSet<>(countryIds);
                for (Row row : countryDs) {
                    Long countryId = row.getLong("country");
                    for (Long country : countrySet) {
                        if (Objects.equals(country, countryId)) {
                            // 国家可能只有银团贷款而没有普通贷款金额
                            String loanAmount = countryAmount.get(country);
                            BigDecimal amount = loanAmount == null ? BigDecimal.ZERO : new BigDecimal(loanAmount);
                            // Example: ordinary loans of 100.00 and a syndicated share of 50.25
                            // for the same country give "150.25"; a country with only syndicated
                            // shares starts from zero.
                            countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount").add(amount)));
                        }
                    }
                }
                // Requested countries with neither loan kind still get "0.00", so the breakdown
                // lists every requested country.
                for (Long country : countrySet) {
                    if (!countryAmount.containsKey(country)) {
                        countryAmount.put(country, String.format("%.2f", BigDecimal.ZERO));
                    }
                }
                countryDs.close();
                slRateDs.close();
                groupDs.close();

                refDataItem.setCountryData(countryAmount);
                refDataItems.add(refDataItem);
            } else {
                slDs = slDs.groupBy(new String[]{"currency"}).sum("amount").finish();
                DataSet slRateDs = AmountTransHelper.tranDataSetRate(slDs, orgViewId, rmbCurrencyId, "currency",
                        Collections.singleton("amount"), DateUtils.getCurrentDate());
                slRateDs = slRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                for (Row row : slRateDs) {
                    totalAmount = totalAmount.add(row.getBigDecimal("amount"));
                }
                // The value is the sum of both converted parts, formatted to two decimals here
                // rather than through EvalRefDataHelper.getTotalAmount.
                refDataItems.add(new RefDataItem(finOrgId, refIndexNo, String.format("%.2f", totalAmount)));
                slRateDs.close();
            }
            slDs.close();
        }
        return refDataItems;
    }
}
