/*
 * Declares the contract for a service that has its entity name, operation variables and operation
 * result set from outside. It reports the fields it needs through getSelector, and is then driven
 * through hooks that take either extended entities or dynamic object arrays, any of which may
 * throw KDException.
 */
package kd.tmc.fbp.business.opservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface ITmcBizOppService {

    List<String> getSelector();

    /**
     * Only the setter is in the contract; reading the name relies on getEntityName in
     * AbstractTmcBizOppService.
     */
    void setEntityName(String entityName);

    Map<String, String> getOperationVariable();

    void setOperationVariable(Map<String, String> operationVariable);

    void setOperationResult(OperationResult operationResult);

    OperationResult getOperationResult();

    void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException;

    /**
     * The one hook that AbstractTmcBizOppService gives no default body.
     */
    void process(DynamicObject[] dataEntities) throws KDException;

    void beforeCommit(DynamicObject[] dataEntities) throws KDException;

    void afterProcess(DynamicObject[] dataEntities) throws KDException;

    void afterProcessRollback(DynamicObject[] dataEntities) throws KDException;

    void handlerException(DynamicObject[] dataEntities) throws KDException;

    void onReturnOperation(IOperationResult operationResult) throws KDException;
}
