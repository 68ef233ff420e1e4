/*
 * Stand-in for the host platform's API, no part of the product: the outcome of an operation.
 */
package kd.bos.entity.operate;

public interface IOperationResult {

    boolean isSuccess();

    String getMessage();
}
