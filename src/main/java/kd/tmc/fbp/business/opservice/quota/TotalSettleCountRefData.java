/*
 * Counts bank transaction detail records (bei_transdetail) whose bizdate falls in the indicator's
 * date range, giving one RefDataItem per distinct requested financial organisation. The request's
 * ext map must supply "allOrgIds", the companies the records may belong to, and "finOrgIdMap",
 * which maps each requested organisation to the set of bank ids queried for it. When countries are
 * requested, records are also limited to banks in those countries and the item carries a count for
 * each requested country, with zero for countries that have no records; otherwise only the overall
 * count is returned.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.ArrayList;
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
import kd.tmc.fbp.common.helper.EvalRefDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 统计 结算数量
 */
public class TotalSettleCountRefData implements IEvaluationRefData {

	@SuppressWarnings("unchecked")
	@Override
	public List<RefDataItem> getDataItemValue(RefDataRequest request) {
		List<Long> finOrgIds = request.getFinOrgIds();
		List<Long> countryIds = request.getCountrys();
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>)extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>)extMap.get("finOrgIdMap");
		String refIndexNo = request.getKey();
		
		List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		
		// 按指标指定的日期查询 生效日期间
		QFilter dateFilter = EvalRefDataHelper.getDateFilter("bizdate", request.getFromDate(), request.getToDate());
		// Duplicate organisation ids collapse here, so each distinct organisation yields exactly
		// one item, in set order rather than request order.
		Set<Long> finOrgSet = new HashSet<>(finOrgIds);
		for (Long finOrgId : finOrgSet) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			final List<QFilter> filters = new ArrayList<>(10);
			// Every bank id mapped to this organisation is matched, not only the organisation's
			// own id.
			filters.add(new QFilter("bank.id", "in", allFinOrgIds));
			filters.add(new QFilter("company.id", "in", allOrgIds));
			filters.add(dateFilter);
			if (EmptyUtil.isNoEmpty(countryIds)) {
				filters.add(new QFilter("bank.country", "in", countryIds));
			}
			final String selectFields = "id, bank.country as country";
			// Try-with-resources closes each organisation's data set before the next query.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					"TotalSettleCountRefData",
					"bei_transdetail",
					selectFields,
					filters.toArray(new QFilter[0]),
					null)) {
				
				if (EmptyUtil.isNoEmpty(countryIds)) {
					// The overall count is taken on a copy so that the original data set can still
					// be grouped by country below.
					int count = dataSet.copy().count("id", true);
					RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, String.valueOf(count));
					
					DataSet group = dataSet.groupBy(new String[] { "country" }).countDistinct(new String[] { "id" }).finish();
					
					Map<Long, String> countryData = new HashMap<>(16);
					Set<Long> countrySet = new HashSet<>(countryIds);
					// Only requested countries are recorded: with countries 10 and 20 requested
					// and grouped rows {10: 5}, the map becomes {10: "5"}, and the next loop adds
					// {20: "0"}.
					for (Row row : group) {
						Long countryId = row.getLong("country");
						for (Long country : countrySet) {
							if (Objects.equals(country, countryId)) {
								int countryCount = row.getInteger("id");
								countryData.put(country, String.valueOf(countryCount));
							}
						}
					}
					
					// Zero-filling means every requested country appears in the map, even one with
					// no records.
					for (Long country : countrySet) {
						if (!countryData.containsKey(country)) {
							countryData.put(country, String.valueOf(0));
						}
					}
					
					refDataItem.setCountryData(countryData);
					refDataItems.add(refDataItem);
				}
				else {
					// Without countries the data set is read only once, so no copy is needed.
					int count = dataSet.count("id", true);
					refDataItems.add(new RefDataItem(finOrgId, refIndexNo, String.valueOf(count)));
				}
			}
		}
		
		return refDataItems;
	}

}
