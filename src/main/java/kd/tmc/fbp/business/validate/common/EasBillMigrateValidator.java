/*
 * Runs only when the operation comes from the integration service, signalled by the op_from_isc
 * option being "Y" or "true"; in that case every bill whose eassrcid is empty gets an error.
 */
package kd.tmc.fbp.business.validate.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * EAS迁移单据校验：由集成服务发起的操作，eassrcid字段不可为空。
 */
public class EasBillMigrateValidator extends AbstractTmcBizOppValidator {

	private static final String EAS_ID_PROP = "eassrcid";
	private static final String ISC_OP_OPTION_KEY = "op_from_isc";

	/**
	 * eassrcid is added to the selected fields so that bill.getString can read it during
	 * validation.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add(EAS_ID_PROP);
		return selector;
	}

	private boolean isOpFromIsc() {
		String opt = this.getValidateContext().getOption().getVariableValue(ISC_OP_OPTION_KEY, "N");
		// The default "N" applies when the option is absent; any value other than "Y" or "true"
		// skips the check.
		return "Y".equals(opt) || "true".equals(opt);
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		if (!isOpFromIsc()) {
			return;
		}

		// Iterates the entities held by the validator in its dataEntities field.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (EmptyUtil.isEmpty(bill.getString(EAS_ID_PROP))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("字段eassrcid不允许为空。",
						"EasBillMigrateValidator_01", "tmc-fbp-business"));
			}
		}
	}
}
