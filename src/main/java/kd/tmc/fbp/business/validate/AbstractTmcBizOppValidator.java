/*
 * Base validator for bill operations: the platform's no-argument validate() hands the inherited
 * data entities to validate(ExtendedDataEntity[]), which subclasses implement.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据操作校验器基类
 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator implements ITmcBizValidator {

	@SdkDeprecated
	public List<String> getSelector() {
		// A new mutable list is returned on each call, so subclasses can add their own fields to
		// it.
		List<String> sic = new ArrayList<String>();
		return sic;
	}

	@Override
	public void validate() {
		validate(dataEntities);
	}
}
