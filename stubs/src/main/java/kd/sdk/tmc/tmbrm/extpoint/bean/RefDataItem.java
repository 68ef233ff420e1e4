/*
 * Stand-in for the host platform's API, no part of the product: one indicator value for one
 * financial org, with its values per country when countries were asked for.
 */
package kd.sdk.tmc.tmbrm.extpoint.bean;

import java.util.Map;

public class RefDataItem {

    private final Long finOrgId;
    private final String key;
    private final String value;
    private Map<Long, String> countryData;

    public RefDataItem(Long finOrgId, String key, String value) {
        this.finOrgId = finOrgId;
        this.key = key;
        this.value = value;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Map<Long, String> getCountryData() {
        return countryData;
    }

    public void setCountryData(Map<Long, String> countryData) {
        this.countryData = countryData;
    }
}
