/*
 * Blocks deletion of bills that still have downstream bills or already have accounting vouchers.
 * The first check adds an error for bills with blocking target bills and passes on only the
 * remaining bills. The voucher check runs on that remainder, so each bill gets at most one of the
 * two messages.
 */
package kd.tmc.fbp.business.validate.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 删除校验
 */
public class BizBillDeleteValidator extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		// 校验不可删除目标单据
		List<ExtendedDataEntity> dataEntityList = validateHasTargetBill(Arrays.asList(dataEntitys));
		// 校验不可删除已生成凭证
		validateHasVoucher(dataEntityList);
	}

	/**
	 * 删除源单时的校验目标单据的处理
	 * 付款单/收款单中状态为G、F的目标单据不参与校验。
	 */
	private List<ExtendedDataEntity> validateHasTargetBill(List<ExtendedDataEntity> dataEntitys) {
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
		// The entity type is read from the first entity, so the input must be non-empty and all
		// entities are treated as one type.
		String entityName = dataEntitys.get(0).getDataEntity().getDynamicObjectType().getName();
		List<Long> billIds = getBillIds(dataEntitys);
		Map<String, QFilter> filterMap = new HashMap<>(2);
		List<String> billStatus = Arrays.asList("G", "F");
		// Filters keyed by target entity: payment and receipt bills whose billstatus is G or F do
		// not count as blocking targets.
		filterMap.put("cas_paybill", new QFilter("billstatus", "not in", billStatus));
		filterMap.put("cas_recbill", new QFilter("billstatus", "not in", billStatus));
		Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap(entityName, billIds, null, null, filterMap);
		// With no target messages, every entity passes unchanged to the voucher check.
		if (EmptyUtil.isEmpty(targetBillMsgMap)) {
			return dataEntitys;
		}
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			long billId = dataEntity.getDataEntity().getLong("id");
			// Messages are keyed by bill id; a non-empty message blocks the bill and keeps it out
			// of the voucher check.
			String msg = targetBillMsgMap.get(billId);
			if (EmptyUtil.isNoEmpty(msg)) {
				addErrorMessage(dataEntity, msg);
			}
			else {
				dataEntityList.add(dataEntity);
			}
		}
		return dataEntityList;
	}
	
	private List<Long> getBillIds(List<ExtendedDataEntity> dataEntitys) {
		return dataEntitys.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 校验不可删除已生成凭证的单据
	 * 方案：检查财务核算凭证跟踪表
	 */
	private void validateHasVoucher(List<ExtendedDataEntity> dataEntitys) {
		// The list is empty when the first check blocked every bill, and there is nothing left to
		// query.
		if (EmptyUtil.isEmpty(dataEntitys)) {
			return;
		}
		Map<Long, Integer> voucherMap = new HashMap<>(8);
		List<Long> billIds = getBillIds(dataEntitys);
		QFilter filter = new QFilter("sourcebillid", "in", billIds);
		// Looks in the voucher tracking table for any row whose sourcebillid is one of the
		// remaining bills.
		DataSet dataSet = QueryServiceHelper.queryDataSet("QueryBillVoucher", "ai_daptracker", "sourcebillid", filter.toArray(), null, -1);
		try {
			if (dataSet.isEmpty()) {
				return;
			}
			// Only whether a bill id is present matters, so the map acts as the set of bills with
			// at least one voucher.
			dataSet.forEach(d -> {
				voucherMap.put(d.getLong("sourcebillid"), 1);
			});
			for (ExtendedDataEntity dataEntity : dataEntitys) {
				long billId = dataEntity.getDataEntity().getLong("id");
				if (voucherMap.containsKey(billId)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("已生成凭证，不允许删除。", "BizBillDeleteValidator_01", "tmc-fbp-business"));
				}
			}
		}
		finally {
			// Closed in finally, which also covers the early return on an empty result.
			IOUtils.closeQuietly(dataSet);
		}
	}
}
