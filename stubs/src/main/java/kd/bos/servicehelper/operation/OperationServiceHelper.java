/*
 * Stand-in for the host platform's API, no part of the product: runs an operation on bills. The
 * stand-in records each call; an id that is no row of the entity fails the operation, and an
 * operation changes nothing unless a test sets the hook to play what it makes.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {

    /** What an operation does beside the stand-in's own work; set by tests. */
    public interface Hook {
        void run(String operateKey, String entityName, Object[] ids, OperateOption option);
    }

    public static Hook hook;

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] ids,
            OperateOption option) {
        Object missing = Arrays.stream(ids).filter(id -> Store.find(entityName, id) == null).findFirst().orElse(null);
        Store.RECORD.add("operate " + operateKey + " " + entityName + " " + Arrays.toString(ids) + " "
                + option.getVariables() + (missing == null ? " ok" : " failed"));
        if (missing != null) {
            return new OperationResult(false, entityName + " has no bill " + missing);
        }
        if (hook != null) {
            hook.run(operateKey, entityName, ids, option);
        }
        return new OperationResult(true, null);
    }
}
