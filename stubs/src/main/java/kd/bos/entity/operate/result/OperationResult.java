/*
 * Stand-in for the host platform's API, no part of the product: the outcome of an operation,
 * whether it succeeded and, when it failed, why.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {

    private final boolean success;
    private final String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
