/*
 * Runs the common and fee-detail validators as the host does, on examples/validator.json (bills
 * with payment, receipt and other target bills, and vouchers) and on fees.json (fee entries, fee
 * bills and counterparties), and reads what each reports per bill.
 */
package kd.tmc.fbp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

    private static final String BILLS = "examples/validator.json";
    private static final String FEES = "src/test/resources/fees.json";

    private static String run(String file, String validator, String entity, String ids, String variables) throws Exception {
        return HostRun.run(file, "{plugin: 'kd.tmc.fbp.business.validate." + validator + "', entity: '" + entity + "', ids: " + ids
                + ", variables: {" + variables + "}}");
    }

    @Test
    void deleteIsRefusedForBlockingTargetsThenForVouchers() throws Exception {
        // LB-002's payment bill is in status G and does not block, so its voucher is reported;
        // LB-004 has a voucher too, but its target is reported first.
        assertEquals("bill 1 LB-001: error: 存在下游单据“PB-051”，请先处理下游单据。\n"
                + "bill 2 LB-002: error: 已生成凭证，不允许删除。\n"
                + "bill 3 LB-003: error: 存在下游单据“RB-071”，请先处理下游单据。\n"
                + "bill 4 LB-004: error: 存在下游单据“RP-061”，请先处理下游单据。\n"
                + "bill 5 LB-005: passed\n", run(BILLS, "common.BizBillDeleteValidator", "cfm_loanbill", "[1, 2, 3, 4, 5]", ""));
    }

    @Test
    void pushToPaymentIsRefusedOnlyForOpenPaymentBills() throws Exception {
        assertEquals("bill 1 LB-001: error: 存在下游单据“PB-051”，请先处理下游单据。\nbill 2 LB-002: passed\n"
                + "bill 3 LB-003: passed\nbill 4 LB-004: passed\n",
                run(BILLS, "common.Push2PayBillValidator", "cfm_loanbill", "[1, 2, 3, 4]", ""));
        assertEquals("bill 9 BB-009: passed\n", run(BILLS, "common.Push2PayBillValidator", "tm_businessbill", "[9]", ""));
    }

    @Test
    void pushToReceiptIsRefusedOnlyForOpenReceiptBills() throws Exception {
        assertEquals("bill 1 LB-001: passed\nbill 3 LB-003: error: 存在下游单据“RB-071”，请先处理下游单据。\nbill 4 LB-004: passed\n",
                run(BILLS, "common.Push2RcvBillValidator", "cfm_loanbill", "[1, 3, 4]", ""));
    }

    @Test
    void migratedBillsNeedTheirSourceIdOnlyFromTheIntegrationService() throws Exception {
        String refused = "bill 1 LB-001: passed\nbill 2 LB-002: error: 字段eassrcid不允许为空。\n";
        assertEquals(refused, run(BILLS, "common.EasBillMigrateValidator", "cfm_loanbill", "[1, 2]", "op_from_isc: 'Y'"));
        assertEquals(refused, run(BILLS, "common.EasBillMigrateValidator", "cfm_loanbill", "[1, 2]", "op_from_isc: 'true'"));
        assertEquals("bill 1 LB-001: passed\nbill 2 LB-002: passed\n",
                run(BILLS, "common.EasBillMigrateValidator", "cfm_loanbill", "[1, 2]", "op_from_isc: 'N'"));
    }

    @Test
    void feeEntriesOfTheFirstBillAreCheckedFromTheEditPage() throws Exception {
        // Row 2 names a supplier that only another org created; row 3 is free text; the second
        // bill is not examined.
        assertEquals("bill 1 LB-1: error: 费用明细的第2行折债务币种汇率不能为空。\n"
                + "bill 1 LB-1: message: 费用明细的第2行费用类型不能为空。\n"
                + "bill 1 LB-1: message: 费用明细的第2行费用日期不能为空。\n"
                + "bill 1 LB-1: message: 费用明细的第2行费用金额不能为空。\n"
                + "bill 1 LB-1: message: 费用明细的第2行对方单位类型和对方单位值不匹配，请重新点击对方单位选择。\n"
                + "bill 1 LB-1: message: 费用明细的第4行对方单位类型不能为空。\n"
                + "bill 2 LB-2: passed\n",
                run(FEES, "feedetail.FeeDetailSaveOrSubmitOpValidator", "cfm_loanbill", "[1, 2]", "FeeDetailEditPageSaveOp: 'cfm_feedetail'"));
        assertEquals("bill 1 LB-1: passed\n", run(FEES, "feedetail.FeeDetailSaveOrSubmitOpValidator", "cfm_loanbill", "[1]", ""));
    }

    @Test
    void auditIsRefusedWhenCountedFeeAmountsExceedTheFeeBill() throws Exception {
        // FB-12 counts -20 of -30 (its entry with an empty status does not count), FB-13 -15 of 10.
        assertEquals("bill 1 LB-1: error: 录入的费用金额超过关联的费用明（FB-11）的剩余费用金额。\n"
                + "bill 2 LB-2: error: 录入的费用金额超过关联的费用明（FB-11）的剩余费用金额。\n"
                + "bill 3 LB-3: error: 录入的费用金额超过关联的费用明（FB-13）的剩余费用金额。\n"
                + "bill 4 LB-4: passed\n", run(FEES, "feedetail.FeeDetailAuditValidator", "cfm_loanbill", "[1, 2, 3, 4]", ""));
    }

    @Test
    void unauditIsRefusedForFeeBillsWithTargetsOrUnreleasedLinks() throws Exception {
        // FB-11 has a payment bill; FB-12 is a manual fee bill whose entry for LB-3 has an empty
        // status, while its entry for LB-2 is released; FB-14 has no fee source and FB-13 no empty
        // status.
        assertEquals("bill 1 LB-1: error: 费用单据“FB-11”已做后续业务操作，请先处理。\n"
                + "bill 2 LB-2: error: 费用单据“FB-11”已做后续业务操作，请先处理。\n"
                + "bill 3 LB-3: error: 该单据已被费用单据“FB-12”关联，请先解除关联。\n"
                + "bill 4 LB-4: passed\n", run(FEES, "feedetail.FeeDetailUnAuditValidator", "cfm_loanbill", "[1, 2, 3, 4]", ""));
    }
}
