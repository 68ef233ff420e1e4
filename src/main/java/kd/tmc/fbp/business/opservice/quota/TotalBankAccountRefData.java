/*
 * Counts, per requested financial organization, the distinct non-virtual accounts in
 * am_accountbank held at banks grouped under it and opened by an organization in allOrgIds. One
 * query runs per distinct id and yields one RefDataItem with the count as a string. With countries
 * requested, the query is narrowed to them and each requested country also gets its own count.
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
 * 银行账户表(am_accountbank) 中与银行关联，并且“银行账号性质”为非虚拟账号的账号
 */
public class TotalBankAccountRefData implements IEvaluationRefData {
    @Override
    public List<RefDataItem> getDataItemValue(RefDataRequest request) {
    	List<Long> finOrgIds = request.getFinOrgIds();
    	List<RefDataItem> refDataItems = new ArrayList<>(finOrgIds.size());
    	String refIndexNo = request.getKey();
    	List<Long> countryIds = request.getCountrys();
    	Map<String, Object> extMap = request.getExtMap();
    	List<Long> allOrgIds = (List<Long>) extMap.get("allOrgIds");
    	Map<Long, Set<Long>> finOrgIdMap = (Map<Long, Set<Long>>) extMap.get("finOrgIdMap");
    	
    	// Duplicate ids are dropped here, so the result holds one item per distinct id and may be
    	// shorter than finOrgIds.
    	Set<Long> finOrgSet = new HashSet<>(finOrgIds);
    	for (Long finOrgId : finOrgSet) {
    		// The loop expects finOrgIdMap to hold an entry for every requested id, mapping it to
    		// the bank ids counted for it.
    		Set<Long> allFinOrgIds = finOrgIdMap.get(finOrgId);
    		List<QFilter> filters = new ArrayList<>(5);
    		filters.add(new QFilter("bank", "in", allFinOrgIds));
    		filters.add(new QFilter("isvirtual", "=", "0"));
    		filters.add(new QFilter("openorg.id", "in", allOrgIds));
    		if (EmptyUtil.isNoEmpty(countryIds)) {
    			filters.add(new QFilter("bank.country", "in", countryIds));
    		}
			DataSet dataSet = QueryServiceHelper.queryDataSet("TotalBankAccountRefData", "am_accountbank",
					"id,bank, bank.country as country",
					filters.toArray(new QFilter[0]), null);
			try {
				// Counting runs on a copy so dataSet can still be iterated for the country
				// grouping; count("id", true) counts distinct ids.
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
								int countryCount = row.getInteger("id");
								countryData.put(country, String.valueOf(countryCount));
							}
						}
					}
					// Gives zero to requested countries with no row, e.g. countries {1, 2} with
					// accounts only in 1 yield {1: "3", 2: "0"}.
					for (Long country : countryIds) {
						if (!countryData.containsKey(country)) {
							countryData.put(country, String.valueOf(0));
						}
					}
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
