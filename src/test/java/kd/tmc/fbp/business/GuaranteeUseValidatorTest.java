/*
 * Runs GuaranteeUseSaveOrSubmitValidator on guarantee.json: payable bills (cdm_payablebill,
 * guarantee way codes 2/4/5), a receivable bill outside the checked entities, and loan bills that
 * take their guarantee way from the loan contract. The org 100 has the gm parameter isrelatedebt
 * on; contract GC-3 is a credit guarantee.
 */
package kd.tmc.fbp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.fbp.business.validate.guaranteeuse.GuaranteeUseSaveOrSubmitValidator;

class GuaranteeUseValidatorTest {

    private static final String DATA = "src/test/resources/guarantee.json";

    private static String run(String entity, String ids, String operateKey, String variables) throws Exception {
        return HostRun.run(DATA, "{plugin: 'kd.tmc.fbp.business.validate.guaranteeuse.GuaranteeUseSaveOrSubmitValidator', entity: '"
                + entity + "', ids: " + ids + ", operateKey: '" + operateKey + "', variables: {" + variables + "}}");
    }

    @Test
    void submitFromTheEditFormChecksTheEntriesAsEntered() throws Exception {
        assertEquals("bill 101 P-1: passed\n"
                + "bill 102 P-2: error: 担保方式为保证、抵押、质押时，请先填写担保信息。\n"
                + "bill 103 P-3: passed\n"
                + "bill 104 P-4: error: 担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。\n"
                + "bill 105 P-5: error: 担保合同“GC-4”的担保方式与单据不匹配。\n"
                + "bill 106 P-6: error: 第1行，折算汇率不能为空。\n"
                + "bill 106 P-6: error: 第1行，担保合同GN-2所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。\n"
                + "bill 106 P-6: error: 第1行，担保合同GN-2非审核状态。\n"
                + "bill 106 P-6: error: 第1行，担保合同GN-2业务状态已是关闭状态。\n"
                + "bill 107 P-7: error: 担保信息中担保合同GN-1存在重复。\n"
                + "bill 108 P-8: passed\n"
                + "bill 109 P-9: error: 第1行，担保金额不能为空。\n"
                + "bill 110 P-10: error: 无担保及其他担保方式不能同时存在。\n"
                + "bill 111 P-11: error: 第1行，担保单据编号不能为空。\n",
                run("cdm_payablebill", "[101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111]", "submit", "op_from_edit_form: '1'"));
    }

    @Test
    void saveAllowsNoGuaranteeBesideAnotherWay() throws Exception {
        assertEquals("bill 110 P-10: passed\n", run("cdm_payablebill", "[110]", "save", "op_from_edit_form: '1'"));
    }

    @Test
    void theDatabasePathChecksTheStoredGuaranteeUses() throws Exception {
        // P-3 has no entries on the bill, but a stored use of the mortgage contract GC-2; P-8 has
        // no stored use, so its own credit-guarantee entry is checked.
        assertEquals("bill 101 P-1: passed\nbill 103 P-3: error: 担保合同“GC-2”的担保方式与单据不匹配。\nbill 108 P-8: passed\n",
                run("cdm_payablebill", "[101, 103, 108]", "save", ""));
        assertEquals("bill 201 R-1: error: 第1行，担保单据编号不能为空。\n", run("cdm_receivablebill", "[201]", "save", ""));
        assertEquals("bill 101 P-1: passed\n", run("cdm_payablebill", "[101]", "save", "_ignore_validate_gc: '1'"));
    }

    @Test
    void loanBillsUseTheirContractAndEachCreditorsShare() throws Exception {
        // L-2's contract came from EAS, so it may go without entries; L-3's ratios are taken of
        // each syndicate bank's share, not of the drawn amount.
        assertEquals("bill 301 L-1: error: 担保方式为保证、抵押、质押时，请先填写担保信息。\nbill 302 L-2: passed\nbill 303 L-3: passed\n",
                run("cfm_loanbill", "[301, 302, 303]", "submit", ""));
        // L-4 uses GC-3 twice for the same syndicate bank.
        assertEquals("bill 304 L-4: error: 担保信息中担保合同GN-3存在重复。\n", run("cfm_loanbill", "[304]", "submit", "op_from_edit_form: '1'"));
    }

    @Test
    void thePublicCheckReturnsTheMessagesByBill() throws Exception {
        HostRun.run(DATA, "{plugin: 'kd.tmc.fbp.business.validate.guaranteeuse.GuaranteeUseSaveOrSubmitValidator', entity: "
                + "'cdm_payablebill', ids: [101]}");
        DynamicObject[] bills = {Store.find("cdm_payablebill", 101L), Store.find("cdm_payablebill", 102L), Store.find("cdm_payablebill", 105L)};
        Map<Long, String> messages = new GuaranteeUseSaveOrSubmitValidator().validate(bills, true);
        assertEquals("{102=担保方式为保证、抵押、质押时，请先填写担保信息。, 105=担保合同“GC-4”的担保方式与单据不匹配。}",
                new TreeMap<>(messages).toString());
    }
}
