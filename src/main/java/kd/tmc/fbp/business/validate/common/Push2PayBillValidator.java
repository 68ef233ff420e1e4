/*
 * Blocks pushing to payment bills when a bill already has downstream payment bills whose
 * billstatus is not G or F, and reports the message TmcBotpHelper returns for that bill. Bills of
 * type tm_businessbill skip the check entirely.
 */
package kd.tmc.fbp.business.validate.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 下推付款单的校验器
 * 存在状态不为G、F的下游付款单时报错
 */
public class Push2PayBillValidator extends AbstractTmcBizOppValidator {

	private static final Set<String> EXCLUDE_ENTITYS = new HashSet<>(Collections.singleton("tm_businessbill"));

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		// The entity type is read from the first entity, so the array must be non-empty and all
		// entities are treated as one type.
		String entityName = dataEntitys[0].getDataEntity().getDynamicObjectType().getName();
		if (EXCLUDE_ENTITYS.contains(entityName)) {
			return;
		}
		// Only cas_paybill targets are searched; other downstream bill types never block.
		Set<String> includeTargetEntitys = Collections.singleton("cas_paybill");
		List<Long> billIds = Arrays.stream(dataEntitys).map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
		Map<String, QFilter> filterMap = Collections.singletonMap("cas_paybill", new QFilter("billstatus", "not in", Arrays.asList("G", "F")));

		Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap(entityName, billIds, null, includeTargetEntitys, filterMap);
		if (EmptyUtil.isEmpty(targetBillMsgMap)) {
			return;
		}
		for (ExtendedDataEntity ed : dataEntitys) {
			long id = ed.getDataEntity().getLong("id");
			String msg = targetBillMsgMap.get(id);
			// Bills without a message get no error.
			if (EmptyUtil.isNoEmpty(msg)) {
				addErrorMessage(ed, msg);
			}
		}
	}
}
