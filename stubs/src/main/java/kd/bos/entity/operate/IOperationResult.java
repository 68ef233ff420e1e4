/*
 * Stand-in for the host platform's API, no part of the product: the outcome of an operation, as
 * the host hands it to operation services.
 */
package kd.bos.entity.operate;

public interface IOperationResult {
}
