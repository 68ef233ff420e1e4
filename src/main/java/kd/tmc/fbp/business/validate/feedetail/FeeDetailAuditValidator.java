/*
 * Blocks approval of business bills whose linked fee bills would be overdrawn. It loads every
 * cfm_feebill entry that points back to a bill in the batch and whose source status is in
 * FeeDetailBillProp.ENTRY_SRCSTATUS_VALUE. From that flat row set it builds three lookups:
 * business bill id to fee bill ids, fee bill id to summed feedetailamt, and fee bill id to its
 * rows. A fee bill fails when the absolute sum of its matched entry amounts exceeds the absolute
 * enpayamt, and each failing fee bill is reported against every bill in the batch that it
 * references.
 */
package kd.tmc.fbp.business.validate.feedetail;

import java.math.BigDecimal;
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.property.FeeDetailBillProp;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FeeDetailAuditValidator extends AbstractTmcBizOppValidator {


    /**
     * 关联费用单的费用明细金额合计（绝对值）不能超过其剩余费用金额（绝对值）。
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Collected into a Set so that duplicate ids collapse before they go into the in-filter.
        Set<Long> bizBillIds = Arrays.stream(dataEntity).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toSet());
        QFilter feeFilter = new QFilter("entry.srcbillid", "in", bizBillIds).and("entry.srcstatus", "in", FeeDetailBillProp.ENTRY_SRCSTATUS_VALUE);
        // The query yields one row per matching entry, so a fee bill with three matching entries
        // appears three times, with its header fields repeated on each row.
        DynamicObjectCollection feeBills = QueryServiceHelper.query(
                "cfm_feebill",
                "id,billno,enpayamt,entry.srcstatus srcstatus,entry.srcbillid srcbillid,entry.feedetailamt feedetailamt",
                new QFilter[]{feeFilter}
        );
        if (EmptyUtil.isNoEmpty(feeBills)) {
            // One business bill can be linked by several fee bills, and one fee bill by several
            // business bills, so each source bill maps to a set of fee bill ids.
            Map<Long, Set<Long>> bizBillGroup = feeBills.stream().collect(
                    Collectors.groupingBy(s -> s.getLong("srcbillid"),
                            Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
            // Only entries that passed the status filter are summed. For example, rows of one fee
            // bill with amounts 30 and -50 give a sum of -20.
            Map<Long, BigDecimal> feeDetailSumAmts = feeBills.stream().collect(
                    Collectors.groupingBy(s -> s.getLong("id"),
                            Collectors.mapping(o -> o.getBigDecimal("feedetailamt"),
                                    Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
            Map<Long,List<DynamicObject>> feeBillGroup = feeBills.stream().collect(
                    Collectors.groupingBy(s -> s.getLong("id"),
                            Collectors.mapping(o -> o, Collectors.toList())));
            Set<Long> foundFeeBizBillIds = bizBillGroup.keySet();
            Set<Long> errorFeeBill = new HashSet<>(16);
            for (Map.Entry<Long,List<DynamicObject>> feeBill:feeBillGroup.entrySet()){
                Long feeBillId = feeBill.getKey();
                // enpayamt is a header value that repeats on every row of the group, so the first
                // row is enough.
                BigDecimal enpayAmt = feeBill.getValue().get(0).getBigDecimal("enpayamt");
                BigDecimal feeDetailSumAmt = feeDetailSumAmts.get(feeBill.getKey());
                // Magnitudes are compared so that signed amounts are handled alike. A sum of -20
                // against an enpayamt of 15 fails because 20 > 15, while a sum of 15 against 15
                // passes.
                if(feeDetailSumAmt.abs().compareTo(enpayAmt.abs())>0){
                    errorFeeBill.add(feeBillId);
                }
            }
            if(EmptyUtil.isNoEmpty(errorFeeBill)) {
                for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                    DynamicObject info = extendedDataEntity.getDataEntity();
                    long bizBillId = info.getLong("id");
                    // Bills that no qualifying fee entry references were never grouped and get no
                    // message.
                    if (foundFeeBizBillIds.contains(bizBillId)) {
                        Set<Long> feeBillIds = bizBillGroup.get(bizBillId);
                        // The failing set is copied before retainAll so that the shared
                        // errorFeeBill stays whole for the bills checked after this one.
                        Set<Long> tempSet = new HashSet<>(errorFeeBill);
                        tempSet.retainAll(feeBillIds);
                        for (Long feeId : tempSet) {
                            // billno is also a header value, so any row of the fee bill gives the
                            // same number.
                            String feeBillno = feeBillGroup.get(feeId).get(0).getString("billno");
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("录入的费用金额超过关联的费用明（%s）的剩余费用金额。",
                                            "FeeDetailAuditValidator_0", "tmc-fbp-business"), feeBillno));
                        }
                    }
                }
            }
        }
    }
}
