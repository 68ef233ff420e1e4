/*
 * Serves as the base class for these service objects: a caller injects the entity name, operation
 * variables and operation result through setters, and subclasses read them. It supplies a default
 * list of field keys, and every lifecycle hook of ITmcBizOppService except process has an empty
 * body here, so a subclass overrides only the hooks it needs.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Abstract because process is left unimplemented, so every concrete subclass must supply it.
 */
public abstract class AbstractTmcBizOppService implements ITmcBizOppService {
    /**
     * Both fields are protected so subclasses use them directly, and they stay null until their
     * setters are called.
     */
    protected OperationResult operationResult;
    protected Map<String, String> operationVariable;

    /**
     * Private and only reachable through the accessors, unlike the two protected fields above.
     */
    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @SdkDeprecated
    public List<String> getSelector() {
        // Builds a new list on every call, so a subclass overriding this can take the result and
        // append its own keys without affecting other callers.
        List<String> sic = new ArrayList<String>();
        // 单据编号
        sic.add("billno");
        // 单据状态
        sic.add("billstatus");
        // 公司
        sic.add("company");
        // 组织
        sic.add("org");
        // 单据主键
        sic.add("id");
        return sic;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /**
     * Empty by default, so an operation runs with no extra preparation unless a subclass overrides
     * this.
     */
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {


    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {


    }

    @SdkDeprecated
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {


    }

    @SdkDeprecated
    public void handlerException(DynamicObject[] dataEntities) throws KDException {

    }

    public void afterProcessRollback(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * 各种原因下节点会被指定回到某节点，在此实现对应的数据处理逻辑
     *
     * @param operationResult
     * @throws KDException
     */
    public void onReturnOperation(IOperationResult operationResult) throws KDException {

    }
}
