/*
 * Sums, per requested financial organization, the underwriting amounts on audited
 * cfm_loanbill_bond bills dated within the range, from underwriter entries of type underwriter
 * whose underwritername is among the organizations grouped under it, on bills of organizations in
 * allOrgIds. The amounts are summed per currency, converted at the current date's rate through
 * AmountTransHelper, rewritten by the calcFieldExpress expression and totaled into one RefDataItem
 * per distinct id. With countries requested, the query itself is limited to underwriters in those
 * countries and a per-country amount map is attached.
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
 * 债券分销清算单(cfm_loanbill_bond)“分销商（承销商）明细分录”的承销商分销金额
 */
public class TotalBondUnderWritingAmountRefData implements IEvaluationRefData {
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
    	QFilter dateFilter = EvalRefDataHelper.getDateFilter("bizdate", request.getFromDate(), request.getToDate());
    	
    	// Duplicate ids collapse, so one item is returned per distinct id; each must have an entry
    	// in finOrgIdMap.
    	Set<Long> finOrgSet = new HashSet<>(finOrgIds);
    	for (Long finOrgId : finOrgSet) {
    		Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
    		List<QFilter> filters = new ArrayList<>(5);
    		filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    		filters.add(new QFilter("underwriter_entry.e_underwriter.orgtype", "=", "underwriter"));
    		filters.add(new QFilter("underwriter_entry.e_underwriter.underwritername", "in", allFinOrgIds));
    		filters.add(new QFilter("org.id", "in", allOrgIds));
    		filters.add(dateFilter);
    		if (EmptyUtil.isNoEmpty(countryIds)) {
    			// Since the country filter sits in the query, the total and the country amounts
    			// cover the same rows, e.g. with countries {1} underwriters in country 2 appear in
    			// neither.
    			filters.add(new QFilter("underwriter_entry.e_underwriter.underwritername.country", "in", countryIds));
    		}
			DataSet resultDs = QueryServiceHelper.queryDataSet(TotalBondUnderWritingAmountRefData.class.getName(), "cfm_loanbill_bond",
					"currency,underwriter_entry.e_underwriter.underwritername.country as country,underwriter_entry.e_underwriteamount as amount",
					filters.toArray(new QFilter[0]), null);
    		if (EmptyUtil.isNoEmpty(countryIds)) {
    			// Currency stays in the grouping so each group converts at its own rate before the
    			// country sums.
    			DataSet groupDs = resultDs.groupBy(new String[] { "currency", "country" }).sum("amount").finish();
				DataSet transRateDs = AmountTransHelper.tranDataSetRate(groupDs, orgViewId, rmbCurrencyId,
						"currency", Collections.singleton("amount"), DateUtils.getCurrentDate());
				transRateDs = transRateDs.updateFields(AMOUNT_FIELD, EvalRefDataHelper.calcFieldExpress(AMOUNT_FIELD));
				// A copy goes to getTotalAmount because transRateDs is grouped again by country
				// just below.
				RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, EvalRefDataHelper.getTotalAmount(transRateDs.copy()));
				Map<Long, String> countryAmount = new HashMap<>();
				// 根据国家分组，按国家维度按最新汇率重新折算成全局本位币总和
				DataSet countryDs = transRateDs.groupBy(new String[] { "country" }).sum("amount").finish();
				Set<Long> countrySet = new HashSet<>(countryIds);
				for (Row row : countryDs) {
					Long countryId = row.getLong("country");
					for (Long country : countrySet) {
						if (Objects.equals(country, countryId)) {
							// Amounts keep two decimals, e.g. 1234.5 is stored as "1234.50".
							countryAmount.put(country, String.format("%.2f", row.getBigDecimal("amount")));
						}
					}
				}
				// Requested countries with no matching row get "0.00", so every requested country
				// has an entry.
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
				// Without countries the sums are per currency only and transRateDs is read once,
				// so it is passed without a copy.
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
