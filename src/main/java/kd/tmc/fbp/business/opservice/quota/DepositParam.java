/*
 * Carries the inputs of a deposit query: a date range plus sub-organization and financial
 * organization id lists, all fixed at construction, and country ids supplied afterwards.
 */
package kd.tmc.fbp.business.opservice.quota;

import java.util.Date;
import java.util.List;

public class DepositParam {
	private Date fromDate;
	private Date toDate;
    private List<Long> allSubOrgIds;
    private List<Long> countryIds;
    private List<Object> allFinOrgIds;

    public DepositParam(Date fromDate, Date toDate, List<Long> allSubOrgIds, List<Object> allFinOrgIds) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.allSubOrgIds = allSubOrgIds;
        this.allFinOrgIds = allFinOrgIds;
    }

	public Date getFromDate() {
		return fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public List<Long> getAllSubOrgIds() {
		return allSubOrgIds;
	}

	public List<Object> getAllFinOrgIds() {
		return allFinOrgIds;
	}

	public List<Long> getCountryIds() {
		return countryIds;
	}

	/**
	 * The constructor leaves countryIds unset, so getCountryIds returns null until this setter is
	 * called.
	 */
	public void setCountryIds(List<Long> countryIds) {
		this.countryIds = countryIds;
	}
}
