/*
 * The outcome of a data upgrade: when it began and ended, its result text and how many records it
 * upgraded.
 */
package kd.tmc.fbp.common.init;

import java.util.Date;

public class SyncDataResult {

    private Date beginDate;
    private Date endDate;
    private String result;
    private int successCount;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}
