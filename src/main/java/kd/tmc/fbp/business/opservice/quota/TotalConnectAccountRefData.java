/*
 * Counts, per requested financial organization, the distinct non-virtual accounts in
 * am_accountbank with issetbankinterface set to "1", held at banks grouped under it and opened by
 * organizations in allOrgIds. One query runs per distinct id and yields one RefDataItem with the
 * count as a string. With countries requested, the query is narrowed to them and each requested
 * country gets its own count.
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
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行账户表(am_accountbank) 中与银行关联，并且“银行账号性质”为非虚拟账号、“是否已配置接口信息”为是的账号
 */
public class TotalConnectAccountRefData implements IEvaluationRefData {
    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
    	List<Long> finOrgIds = request.getFinOrgIds();
    	List<Long> countryIds = request.getCountrys();
    	List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
		String refIndexNo = request.getKey();
		Map<String, Object> extMap = request.getExtMap();
		List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
		Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
		
		// Duplicate ids collapse to one item; finOrgIdMap must map each id to the bank ids counted
		// for it.
		Set<Long> finOrgSet = new HashSet<>(finOrgIds);
		for (Long finOrgId : finOrgSet) {
			Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
			List<QFilter> filters = new ArrayList<>(5);
    		filters.add(new QFilter("bank", "in", allFinOrgIds));
    		filters.add(new QFilter("isvirtual", "=", "0"));
    		filters.add(new QFilter("openorg.id", "in", allOrgIds));
    		// Only accounts with this flag at "1" are counted; without it the query matches the
    		// plain account count.
    		filters.add(new QFilter("issetbankinterface", "=", "1"));
    		if (EmptyUtil.isNoEmpty(countryIds)) {
    			filters.add(new QFilter("bank.country", "in", countryIds));
    		}
			DataSet dataSet = QueryServiceHelper.queryDataSet("TotalConnectAccountRefData", "am_accountbank",
					"id,bank, bank.country as country",
					filters.toArray(new QFilter[0]), null);
			try {
				// The distinct count runs on a copy so dataSet stays readable for the grouping by
				// country.
				DataSet copy = dataSet.copy();
				int count = copy.count("id", true);
				RefDataItem refDataItem = new RefDataItem(finOrgId, refIndexNo, String.valueOf(count));
				if (EmptyUtil.isNoEmpty(countryIds)) {
					Set<Long> countrySet = new HashSet<>(countryIds);
					DataSet group = dataSet.groupBy(new String[] { "country" }).countDistinct(new String[]{ "id" }).finish();
					Map<Long, String> countryData = new HashMap<>(16);
					for (Row row : group) {
						Long countryId = row.getLong("country");
						for (Long country : countrySet) {
							if(Objects.equals(country, countryId)) {
								// After countDistinct the id column holds the number of distinct
								// accounts in this country.
								int countryCount = row.getInteger("id");
								countryData.put(country, String.valueOf(countryCount));
							}
						}
					}
					// Countries without a row get "0", e.g. countries {1, 2} with matches only in
					// 1 give {1: "4", 2: "0"}.
					for (Long country : countrySet) {
						if (!countryData.containsKey(country)) {
							countryData.put(country, String.valueOf(0));
						}
					}
					group.close();
					refDataItem.setCountryData(countryData);
				}
				refDataItems.add(refDataItem);
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}
    	return refDataItems;
    }
}
