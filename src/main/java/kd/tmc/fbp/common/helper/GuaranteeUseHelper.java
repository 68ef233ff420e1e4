/*
 * What the guarantee-use checks need to know of the business bills: their business-amount field,
 * whether they have several creditors (a bank syndicate), each creditor's share, and the guarantee
 * contracts used by a credit limit.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GuaranteeUseHelper {

    /**
     * Loan bills, whose business amount is the drawn amount.
     */
    private static final List<String> LOAN_BILLS = Arrays.asList("cfm_loanbill", "cim_invest_loanbill", "ifm_loanbill");

    /**
     * The bill's field for a logical property: "bizamount" is drawamount on loan bills and amount
     * elsewhere; any other property keeps its name.
     */
    public static String getBizPropName(String entityName, String prop) {
        if (!"bizamount".equals(prop)) {
            return prop;
        }
        return LOAN_BILLS.contains(entityName) ? "drawamount" : "amount";
    }

    /**
     * Whether the bill can have several creditors, through a bank syndicate entry.
     */
    public static boolean getMultiCreditorFlag(String entityName) {
        return "cfm_loanbill".equals(entityName);
    }

    /**
     * For bills with several creditors, each syndicate bank ("bd_finorginfo" + its id) mapped to its
     * share; empty for other bills.
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, DynamicObject bill) {
        Map<String, BigDecimal> shares = new HashMap<>(8);
        if (getMultiCreditorFlag(entityName)) {
            for (DynamicObject bank : bill.getDynamicObjectCollection("banksyndicate_entry")) {
                shares.put("bd_finorginfo" + bank.getDynamicObject("e_bank").getLong("id"), bank.getBigDecimal("e_shareamount"));
            }
        }
        return shares;
    }

    /**
     * The guarantee-use rows (gm_guaranteeuse) whose source bill is the credit limit, each with
     * its guarantee contract's id in gcontract.
     */
    public static DynamicObjectCollection getGuaranteeUseBills(Long creditLimitId) {
        return QueryServiceHelper.query("gm_guaranteeuse", "gcontract",
                new QFilter[]{new QFilter("gsrcbillid", "=", creditLimitId)});
    }
}
