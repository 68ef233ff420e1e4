/*
 * Runs host operations on bills, failing loudly: an operation that does not succeed throws.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /**
     * Runs the operation on the bills, and throws KDBizException with the host's message when it
     * fails.
     */
    public static void execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
