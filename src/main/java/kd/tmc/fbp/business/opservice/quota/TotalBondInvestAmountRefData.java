/*
 * Sums, per requested financial organization, investment amounts on audited cfm_loanbill_bond
 * bills dated within the range, taken from investor entries of type bank or finorg whose investor
 * is among the organizations grouped under it and from bills of organizations in allOrgIds.
 * Amounts are summed per currency, converted at the current date's rate through AmountTransHelper,
 * rewritten by the calcFieldExpress expression and totaled into one RefDataItem per distinct id.
 * With countries requested, investors are joined to their country and a per-country amount map is
 * attached.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
 * 债券分销清算单(cfm_loanbill_bond)“认购（投资）明细分录”的投资金额
 */
public class TotalBondInvestAmountRefData implements IEvaluationRefData {
	private static final String[] AMOUNT_FIELD = {"amount"};

    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
    	List<Long> finOrgIds = request.getFinOrgIds();
    	List<Long> countryIds = request.getCountrys();
    	// orgViewId and rmbCurrencyId are only passed on to the rate conversion.
    	Long orgViewId = 8L;
    	Long rmbCurrencyId = 1L;
    	String refIndexNo = request.getKey();
    	List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
    	// The bizdate filter is built once and reused by every per-organization query.
    	QFilter dateFilter = EvalRefDataHelper.getDateFilter("bizdate", request.getFromDate(), request.getToDate());
    	Map<String, Object> extMap = request.getExtMap();
    	List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
    	Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
    	
    	Set<Long> finOrgSet = new HashSet<>(finOrgIds);
    	for (Long finOrgId : finOrgSet) {
    		Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
    		QFilter[] filters = new QFilter[] {
					new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
					new QFilter("investor_entry.e_investortype", "in", Arrays.asList("bank", "finorg")),
					new QFilter("investor_entry.e_investorid", "in", allFinOrgIds),
					new QFilter("org.id", "in", allOrgIds),
					dateFilter
			};
    		DataSet resultDs = QueryServiceHelper.queryDataSet(TotalBondInvestAmountRefData.class.getName(), "cfm_loanbill_bond",
    				"currency,investor_entry.e_investorid as investorid,investor_entry.e_investamount as amount",
					filters, null);
    		if (EmptyUtil.isNoEmpty(countryIds)) {
    			// This lookup is filtered by country only, so investors outside the requested
    			// countries get a null country from the left join; their rows stay in transRateDs
    			// but match no country in the breakdown below.
    			DataSet finOrgDs = QueryServiceHelper.queryDataSet(TotalBondInvestAmountRefData.class.getName() + "queryFinOrgs", "bd_finorginfo",
    					"id,country",
						new QFilter[]{new QFilter("country", "in", countryIds)},
						null);
    			DataSet joinDs = resultDs.leftJoin(finOrgDs)
    					.on("investorid", "id")
    					.select(new String[] { "currency", "investorid", "amount", "country" })
    					.finish();
        		// Grouping by currency and country first lets each group convert at its own
        		// currency's rate, e.g. USD rows of 100 and 50 in one country become one row of
        		// 150 before conversion.
        		DataSet groupDs = joinDs.groupBy(new String[] { "currency", "country" }).sum("amount").finish();
				DataSet transRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId, rmbCurrencyId,
						"currency", Collections.singleton("amount"), DateUtils.getCurrentDate());
				transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
				// getTotalAmount receives a copy because transRateDs is iterated again for the
				// country grouping.
				RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs.copy()));
				Map<Long, String> countryAmount = new HashMap<>();
				// 根据国家分组，按国家维度按最新汇率重新折算成全局本位币总和
				DataSet countryDs = transRateDs.groupBy(new String[] { "country" }).sum("amount").finish();
				Set<Long> countrySet = new HashSet<>(countryIds);
				for (Row row : countryDs) {
					Long countryId = row.getLong("country");
					for (Long country : countrySet) {
						if (Objects.equals(country, countryId)) {
							// Amounts keep two decimals, e.g. 1234.5 becomes "1234.50".
							countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
						}
					}
				}
				// Requested countries with no row get "0.00", so the map always has one key per
				// distinct requested country.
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
				// Without countries only the currency grouping is needed, and transRateDs is
				// passed without a copy since nothing reads it afterwards.
				DataSet groupDs = resultDs.groupBy(new String[]{"currency"}).sum("amount").finish();
				DataSet transRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId, rmbCurrencyId,
						"currency", Collections.singleton("amount"), DateUtils.getCurrentDate());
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
