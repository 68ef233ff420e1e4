/*
 * Sums, for each requested financial organisation, the credit usage amounts (cfm_credituse) in the
 * indicator's date range that belong to audited credit limits (cfm_creditlimit) granted by that
 * organisation's banks. For each distinct organisation it loads the matching limits, totals usage
 * per limit and currency, and joins the two on the limit id. It then groups by currency, and also
 * by country when countries are requested, and converts the amounts with AmountTransHelper at the
 * current date. The ext map must supply "allOrgIds" and "finOrgIdMap", the bank ids for each
 * organisation. With countries, the item also carries per-country totals formatted to two
 * decimals, with zero for countries that have no usage.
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
 * 统计 开证总金额额度占用
 */
public class TotalUseLetterLimitRefData implements IEvaluationRefData {
	
	/**
	 * Field rewritten by updateFields after conversion, using the expression built by
	 * EvalRefDataHelper.calcFieldExpress for the same field.
	 */
	private final static String[] AMOUNT_FIELD = { "amount" };

	@SuppressWarnings("unchecked")
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		List<Long> finOrgIds = request.getFinOrgIds();// 金融组织
		List<Long> countryIds = request.getCountrys(); // 国家
		Long orgViewId = 8L;				// 默认的组织视角
		Long rmbCurrencyId = 1L;		// 人民币币别
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>)extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>)extMap.get("finOrgIdMap");
		String refIndexNo = request.getKey();
		
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		
		// 按指标指定的日期查询 生效日期间
		QFilter dateFilter = EvalRefDataHelper.getDateFilter("startdate", request.getFromDate(), request.getToDate());
		// Duplicate organisation ids collapse, so each organisation yields one item.
		Set<Long> finOrgSet = new HashSet<>(finOrgIds);
		for (Long finOrgId : finOrgSet) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			final List<QFilter> filters = new ArrayList<>(10);
			filters.add(new QFilter("bank.id", "in", allFinOrgIds));
			filters.add(new QFilter("org.id", "in", allOrgIds));
			filters.add(new QFilter("banktype", "=", "bd_finorginfo")); // 授信交易类型为: 金融组织
			filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())); // 状态：已审核
			
			if (EmptyUtil.isNoEmpty(countryIds)) {
				filters.add(new QFilter("bank.country", "in", countryIds));
			}
			
			// Limits are filtered by bank, holding organisation, bank type, status and optional
			// country, but not by date; the date range applies only to the usage records.
			DataSet limitDataSet = QueryServiceHelper.queryDataSet(
					TotalUseLetterLimitRefData.class.getName(),
					"cfm_creditlimit",
					"id,bank.id as bank,bank.country as country",
					filters.toArray(new QFilter[0]),
					null); 
			
			// 期间内的授信占用明细，按授信额度和币别汇总
			final String selectField = "creditlimit,currency,amount";
			// Usage is totalled per limit and currency before the join, so each joined row holds
			// one currency's sum for one limit. For example, usages of 100 and 50 in currency C on
			// limit L become one row (L, C, 150).
			DataSet yearUse = QueryServiceHelper.queryDataSet(TotalUseLetterLimitRefData.class.getName(), "cfm_credituse", selectField, dateFilter.toArray(), null)
					.groupBy(new String[] { "creditlimit", "currency" })
					.sum("amount")
					.finish();
			
			// 按授信占用汇总
			DataSet resultDs = limitDataSet
					.join(yearUse).on("id", "creditlimit")
					.select(new String[] { "bank", "country" }, new String[] { "currency", "amount" })
					.finish();
			// With countries requested, the country column is kept through conversion so the
			// per-country split can be made afterwards.
			if (EmptyUtil.isNoEmpty(countryIds)) {
				// Grouping keeps currencies apart so that conversion can apply each currency's own
				// rate.
				DataSet groupDs = resultDs.groupBy(new String[] { "currency", "country" }).sum("amount").finish();
				// Amounts are converted into currency rmbCurrencyId under org view orgViewId,
				// using rates for the current date, not for the usage dates.
				DataSet transRateDs = AmountTransHelper.tranDataSetRate(
						groupDs,
						orgViewId,
						rmbCurrencyId,
						"currency",
						Collections.singleton("amount"),
						DateUtils.getCurrentDate());
				
				transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
				
				// The total is computed on a copy so that transRateDs can still be grouped by
				// country on the next lines.
				RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs.copy()));
				Map<Long, String> countryAmount = new HashMap<>();
				DataSet countryDs = transRateDs.groupBy(new String[] { "country" }).sum("amount").finish();
				Set<Long> countrySet = new HashSet<>(countryIds);
				// Grouped rows are matched against the requested countries only; a row whose
				// country id equals none of them adds nothing.
				for (Row row : countryDs) {
					Long countryId = row.getLong("country");
					for (Long country : countrySet) {
						if (Objects.equals(country, countryId)) {
							// Formatting with %.2f rounds the BigDecimal to two decimals, so
							// 1234.567 becomes "1234.57".
							countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
						}
					}
				}
				
				// Requested countries without usage get "0.00", so the map always covers every
				// requested country.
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
			}
			else {	// 不按照区域来统计值
				// Without countries, amounts are summed per currency only, then converted and
				// totalled; transRateDs is read once here, so no copy is taken.
				DataSet group = resultDs.groupBy(new String[] { "currency" }).sum("amount").finish();
				DataSet transRateDs = AmountTransHelper.tranDataSetRate(
						group,
						orgViewId,
						rmbCurrencyId,
						"currency",
						Collections.singleton("amount"),
						DateUtils.getCurrentDate());
				
				transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
				
				refDataItems.add(new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs)));
				transRateDs.close();
				group.close();
			}
			resultDs.close();
			yearUse.close();
			limitDataSet.close();
		}
		
		return refDataItems;
	}

}
