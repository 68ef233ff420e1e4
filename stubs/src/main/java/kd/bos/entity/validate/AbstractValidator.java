/*
 * Stand-in for the host platform's API, no part of the product: the base of the validators that
 * the host runs before an operation. The host hands over the operation's bills, option and key
 * through initialize, calls validate(), and reads back the errors and messages kept per bill.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private ValidateContext validateContext;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
    private final Map<ExtendedDataEntity, List<String>> messages = new LinkedHashMap<>();

    public void initialize(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.validateContext = new ValidateContext(option);
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public Map<ExtendedDataEntity, List<String>> getMessages() {
        return messages;
    }
}
