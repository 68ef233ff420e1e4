/*
 * Declares what a bill-operation validator offers: the check it runs on the bills of an operation.
 */
package kd.tmc.fbp.business.validate;

import kd.bos.entity.ExtendedDataEntity;

public interface ITmcBizValidator {

    void validate(ExtendedDataEntity[] dataEntities);
}
