/*
 * Blocks unaudit of business bills that fee bills still depend on. It loads every cfm_feebill row
 * whose entry references a bill in the batch, then maps each business bill to its fee bills. It
 * looks for two kinds of blocking fee bill: those that already have downstream target bills in the
 * conversion tracker, and those with a non-empty fee source other than LINKGEN on a row of that
 * business bill whose source status is empty. Each business bill then gets one error per blocking
 * fee bill linked to it, naming that fee bill's number.
 */
package kd.tmc.fbp.business.validate.feedetail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 费用明细反审核校验
 */
public class FeeDetailUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * 1.若存在后续业务单据，则提示：费用单据“xxx”已做后续业务操作，请先处理。
     * 2.若已被费用单据关联（来源状态为空），则提示：该单据已被费用单据“xxx”关联，请先解除关联。
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<Long> bizBillIds = Arrays.stream(dataEntity).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // Unlike the audit check, there is no source-status filter here, so every linking entry
        // counts.
        QFilter feeFilter = new QFilter("entry.srcbillid", "in", bizBillIds);
        DynamicObjectCollection feeBills = QueryServiceHelper.query(
                "cfm_feebill",
                "id,billstatus,feesource,billno,entry.srcstatus srcstatus,entry.srcbillid srcbillid",
                new QFilter[]{feeFilter}
        );
        if (EmptyUtil.isNoEmpty(feeBills)) {
            Map<Long, Set<Long>> bizBillGroup = feeBills.stream().collect(
                    Collectors.groupingBy(s -> s.getLong("srcbillid"),
                            Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
            Map<Long,List<DynamicObject>> feeBillGroup = feeBills.stream()
                    .collect(Collectors.groupingBy(s -> s.getLong("id"),Collectors.mapping(o -> o, Collectors.toList())));
            // The keys of the returned map are taken as the fee bill ids that have downstream
            // bills. Ids come from the grouping, so each fee bill is passed once, even when it has
            // many entry rows.
            Set<Long> feeTargetIds = BFTrackerServiceHelper.findDirtTargetBills("cfm_feebill",
                    feeBillGroup.keySet().toArray(new Long[0])).keySet();
            Set<Long> foundFeeBizBillIds = bizBillGroup.keySet();
            // Filtering is done row by row and the fee bill ids are grouped by the business bill
            // on the row, so an empty-status row flags its fee bill only for that business bill.
            Map<Long, Set<Long>> errorFeeIds = feeBills.stream()
                    .filter(s -> EmptyUtil.isNoEmpty(s.getString("feesource")))
                    .filter(s -> !FeeSourceEnum.LINKGEN.getValue().equals(s.getString("feesource")))
                    .filter(s -> EmptyUtil.isEmpty(s.getString("srcstatus")))
                    .collect(Collectors.groupingBy(s -> s.getLong("srcbillid"),
                            Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
            for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                DynamicObject info = extendedDataEntity.getDataEntity();
                long bizBillId = info.getLong("id");
                if (foundFeeBizBillIds.contains(bizBillId)) {
                    Set<Long> feeBillIds = bizBillGroup.get(bizBillId);
                    // The two checks run independently, so one fee bill can be reported twice,
                    // once for each reason.
                    if (EmptyUtil.isNoEmpty(feeTargetIds)) {
                        // The set is copied before retainAll so that the shared feeTargetIds stay
                        // intact for later bills in the batch.
                        Set<Long> tempSet = new HashSet<>(feeTargetIds);
                        tempSet.retainAll(feeBillIds);
                        for (Long feeId : tempSet) {
                            // billno repeats on every row of a fee bill, so the first row of the
                            // group gives it.
                            String feeBillno = feeBillGroup.get(feeId).get(0).getString("billno");
                            this.addErrorMessage(extendedDataEntity , ResManager.loadKDString("费用单据“%s”已做后续业务操作，请先处理。",
                                    "FeeDetailUnAuditValidator_01", "tmc-fbp-business", new Object[]{feeBillno}));
                        }
                    }
                    if (EmptyUtil.isNoEmpty(errorFeeIds)) {
                        // This is the same copy-then-intersect step, applied to the fee bills that
                        // are linked but not yet released.
                        Set<Long> tempSet = new HashSet<>(errorFeeIds.getOrDefault(bizBillId, new HashSet<>()));
                        tempSet.retainAll(feeBillIds);
                        for (Long feeId : tempSet) {
                            String feeBillno = feeBillGroup.get(feeId).get(0).getString("billno");
                            this.addErrorMessage(extendedDataEntity , ResManager.loadKDString("该单据已被费用单据“%s”关联，请先解除关联。",
                                    "FeeDetailUnAuditValidator_02", "tmc-fbp-business", new Object[]{feeBillno}));
                        }
                    }
                }
            }
        }
    }
}
