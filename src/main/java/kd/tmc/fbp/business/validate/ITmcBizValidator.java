/*
 * Declares what a bill-operation validator offers: the fields it needs loaded, and the check it
 * runs on the bills of an operation.
 */
package kd.tmc.fbp.business.validate;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public interface ITmcBizValidator {

    List<String> getSelector();

    void validate(ExtendedDataEntity[] dataEntities);
}
