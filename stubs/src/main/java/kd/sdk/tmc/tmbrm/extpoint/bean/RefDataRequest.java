/*
 * Stand-in for the host platform's API, no part of the product: what the bank evaluation asks of
 * an indicator: its key, the financial orgs, the countries, a date range and extra values.
 */
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class RefDataRequest {

    private final String key;
    private final List<Long> finOrgIds;
    private final List<Long> countrys;
    private final Date fromDate;
    private final Date toDate;
    private final Map<String, Object> extMap;

    public RefDataRequest(String key, List<Long> finOrgIds, List<Long> countrys, Date fromDate, Date toDate,
            Map<String, Object> extMap) {
        this.key = key;
        this.finOrgIds = finOrgIds;
        this.countrys = countrys;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.extMap = extMap;
    }

    public String getKey() {
        return key;
    }

    public List<Long> getFinOrgIds() {
        return finOrgIds;
    }

    public List<Long> getCountrys() {
        return countrys;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }
}
