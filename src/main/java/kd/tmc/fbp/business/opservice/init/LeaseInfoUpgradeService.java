/*
 * Runs the lease info upgrade by dispatching beforeExecuteSqlWithResult on the fl app's
 * LeaseInfoUpgradeService, passing four empty strings. It records start and end times, sets a
 * success count of 1 when the call returns, and stores the exception message as the result when it
 * throws.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

public class LeaseInfoUpgradeService implements ITmcSyncData {

    private static final Log logger = LogFactory.getLog(LeaseInfoUpgradeService.class);

    @Override
    public SyncDataResult syncData() {

        SyncDataResult dr = new SyncDataResult();
        dr.setBeginDate(new Date());

        logger.info("start upgrade leaseinfo type and value");

        try {
            // 调用sql方法
            DispatchServiceHelper.invokeBizService("tmc", "fl", "LeaseInfoUpgradeService", "beforeExecuteSqlWithResult", new Object[]{"", "", "", ""});
            // Reached only if the dispatch did not throw; on success the result text is left
            // unset.
            dr.setSuccessCount(1);
        } catch (Exception e) {
            dr.setResult(e.getMessage());
            logger.error(e.getMessage(), e);
        }

        dr.setEndDate(new Date());

        logger.info("end upgrade leaseinfo type and value");

        return dr;
    }
}
