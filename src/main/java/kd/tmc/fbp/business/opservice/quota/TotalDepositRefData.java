/*
 * Computes, for each requested financial organisation, the total deposit amount the given orgs
 * hold at that organisation's banks, using the cash funds rows that CashFundsCommonHelper returns
 * for the current date. Bank records from bd_finorginfo, optionally narrowed to the requested
 * countries, are left-joined to the fund rows on bank id. Rows without an amount are dropped, and
 * the remaining amounts are summed. When countries are requested, a two-decimal per-country
 * breakdown listing every requested country is attached to the item.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.CashFundsCommonHelper;
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款总额
 */
public class TotalDepositRefData implements IEvaluationRefData {
    private static final String[] AMOUNT_FIELD = {"amount"};
    private static final List<String> INVESTTYPELIST = Arrays.asList(InvestTypeEnum.notice.getValue(), InvestTypeEnum.fixed.getValue(),
            InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
        Map<String, Object> extMap = request.getExtMap();
        List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
        Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
        List<Long> finOrgIds = request.getFinOrgIds();
        List<Long> countryIds = request.getCountrys();
        String refIndexNo = request.getKey();
        Date currentDate = DateUtils.getCurrentDate();
        List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
        Set<Long> finOrgSet = new HashSet<>(finOrgIds);
        for (Long finOrgId : finOrgSet) {
            // computeIfAbsent stores an empty set in the shared finOrgIdMap when the id has no
            // entry. The id filter then gets an empty set rather than null, and the map held in
            // extMap gains that key.
            Set<Long> allFinOrgIds = finOrgIdMap.computeIfAbsent(finOrgId, t -> new HashSet<>(16));
            // The fund request covers every org in allOrgIds for the current date and does not
            // depend on finOrgId.
            CashFundsRequest cashFundsRequest = new CashFundsRequest(TotalDepositRefData.class.getName(), allOrgIds, false, currentDate, 0L, 8L);
            DataSet fundDataSet = CashFundsCommonHelper.getFundDatas(cashFundsRequest);
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("id", "in", allFinOrgIds));
            if (EmptyUtil.isNoEmpty(countryIds)) {
                filters.add(new QFilter("country", "in", countryIds));
            }
            DataSet finOrgDs = QueryServiceHelper.queryDataSet(TotalDepositRefData.class.getName() + "queryFinOrgs", "bd_finorginfo",
                    "id,country", filters.toArray(new QFilter[0]), null);
            // Bank rows drive the left join, so a bank with no fund rows still appears, with a
            // null amount. The filter that follows removes those rows, so only banks that have
            // fund rows contribute to the total and the breakdown.
            DataSet joinDs = finOrgDs.leftJoin(fundDataSet).on("id", "bank").select(new String[]{"country"}, new String[]{"amount"})
                    .finish();
            joinDs = joinDs.filter("amount != null");


            if (EmptyUtil.isNoEmpty(countryIds)) {
                DataSet transRateDs = joinDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                // copy() lets the total consume one copy of the rows while transRateDs is still
                // grouped by country below.
                RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs.copy()));

                Map<Long, String> countryAmount = new HashMap<>();
                DataSet countryDs = transRateDs.groupBy(new String[]{"country"}).sum("amount").finish();
                Set<Long> countrySet = new HashSet<>(countryIds);
                // Rows are matched against the requested set only; a country that was not
                // requested never enters the map.
                for (Row row : countryDs) {
                    Long countryId = row.getLong("country");
                    for (Long country : countrySet) {
                        if (Objects.equals(country, countryId)) {
                            countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
                        }
                    }
                }
                // Every requested country missing from the fund rows is filled with "0.00", so
                // callers always see all requested countries.
                for (Long country : countrySet) {
                    if (!countryAmount.containsKey(country)) {
                        countryAmount.put(country, String.format("%.2f", BigDecimal.ZERO));
                    }
                }
                countryDs.close();
                transRateDs.close();
                refDataItem.setCountryData(countryAmount);
                refDataItems.add(refDataItem);
            } else {
                DataSet resultDs = joinDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
                refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(resultDs)));
                resultDs.close();
            }
            joinDs.close();
            finOrgDs.close();
            fundDataSet.close();
        }
        return refDataItems;
    }

}
