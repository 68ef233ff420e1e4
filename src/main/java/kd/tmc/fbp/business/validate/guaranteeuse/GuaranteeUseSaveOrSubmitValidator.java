/*
 * Validates the guarantee-use entries of treasury business bills on save or submit. It runs either
 * as a platform validator that records errors against each ExtendedDataEntity, or through the
 * public array method that returns error text per bill id. Unless the call comes from an edit
 * form, an import or one of three entity types, the bills and their gm_guaranteeuse rows are
 * reloaded from the database. The guarantee contract ids are gathered once and turned into a
 * credit-guarantee flag map. Each bill then passes through the per-bill validate, which checks the
 * bill's guarantee way against its entries, then each row's required fields, ratio, contract
 * status and duplicates.
 */
package kd.tmc.fbp.business.validate.guaranteeuse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeUseSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields loaded from gm_guaranteeuse by getGuaranteeUseFromDb, so rows read from the database
     * carry the amount, ratio, rate, status and creditor values that the per-bill validate reads.
     */
    private static String[] G_USE_PROPS = new String[]{"gcomment", "gcontract", "gamount",
            "gcontract.amount", "gcontract.currency", "gratio", "gsrcbillid", "gsrcbilltype", "gexchrate",
            "gstatus", "gcreditortype", "gcreditor", "gcreditortext"};

    /**
     * Bills in this list, together with loan contracts that sync drawdowns, have their guarantee
     * way compared against the entries using the numeric codes "2", "4" and "5".
     */
    private static List<String> validGuaranteeEntityList = new ArrayList<>(12); // 需要校验担保信息的单据列表
    /**
     * Loan-type bills read their guarantee way from the linked loancontractbill, and only these
     * bills can skip the rule that guarantee entries must be entered.
     */
    private static List<String> loanBillEntityList; // 借款单列表
    /**
     * isMatch uses this map to treat a numeric code and its word as the same guarantee type, so a
     * bill storing "2" matches a contract storing "ensure".
     */
    private static Map<String, String> guaranteeWayMap;  // 担保方式编码与担保方式标识的对应关系

    static {
        validGuaranteeEntityList.add("ifm_bizdealbill");
        validGuaranteeEntityList.add("cfm_contract_apply");
        validGuaranteeEntityList.add("lc_lettercredit");// 信用证
        validGuaranteeEntityList.add("cfm_loanbill_bond");// 发行债券
        validGuaranteeEntityList.add("cdm_payablebill_ap_manual");
        validGuaranteeEntityList.add("cdm_payablebill");
        validGuaranteeEntityList.add("cfm_loanbill");// 借款
        validGuaranteeEntityList.add("cim_invest_loanbill");// 投资借款
        validGuaranteeEntityList.add("ifm_loanbill");
        validGuaranteeEntityList.add("fl_receiptbill");// 租赁收款单
        validGuaranteeEntityList.add("fl_contract_apply"); // 租赁合同申请单

        loanBillEntityList = new ArrayList<>(2);
        loanBillEntityList.add("cfm_loanbill");// 借款
        loanBillEntityList.add("cim_invest_loanbill");// 投资借款
        loanBillEntityList.add("ifm_loanbill");
        loanBillEntityList.add("fl_receiptbill");// 租赁收款单

        //key担保方式编码 value担保方式标识
        guaranteeWayMap = new HashMap<>(8);
        guaranteeWayMap.put("2", "ensure");
        guaranteeWayMap.put("3", "ensuamt");
        guaranteeWayMap.put("4", "mortgage");
        guaranteeWayMap.put("5", "pledge");
    }

    /**
     * Resolves the entity-specific field name for a logical property through GuaranteeUseHelper;
     * the per-bill validate uses it to find the bill's "bizamount" field.
     */
    protected String getBizProp(String entity, String prop) {// 获取业务单据对应的字段名
        return GuaranteeUseHelper.getBizPropName(entity, prop);
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("guaranteeway");
        selector.add("guarantee");
        selector.add("biztype");
        selector.add("entry_gcontract");
        selector.add("entry_gcontract.gsrcbilltype");
        selector.add("entry_gcontract.gsrcbillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // validate担保信息
        String operateKey = getOperateKey();
        if (getOption().getVariables().containsKey("_ignore_validate_gc"))// 某些操作会忽略该校验
            return;

        // Stays an immutable empty map on the edit path, so each bill's own entry_gcontract rows
        // are validated instead of database rows.
        Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
        boolean isImport = getOption().getVariables().containsKey("importtag_of_datasource");
        // Imports, edit-form operations and the three listed entity types validate the data as
        // submitted; every other operation reloads from the database. Only the first entity's type
        // is checked, which assumes the batch holds a single entity type.
        boolean fromEdit = isImport ||
                getOption().getVariables().containsKey("op_from_edit_form") ||
                (Arrays.asList("ifm_bizdealbill", "fl_contract_apply", "cfm_contract_apply").contains(extendedDataEntities[0].getDataEntity().getDataEntityType().getName()));
        Map<Long, DynamicObject> bizBillFromDbMap = new HashMap<>(extendedDataEntities.length);// 再次确保数据是从db中最新查找，不受缓存影响
        Set<Long> gContractIdSet = new HashSet<>(extendedDataEntities.length);
        if (!fromEdit) {
            // 查询分录
            DynamicObject[] bizInfos = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            // Database guarantee-use rows are grouped by source bill id; bills whose guarantee
            // type contains "none" or "7" are left out of the query.
            entryFromDbMap = getGuaranteeUseFromDb(bizInfos);
            // 获取业务数据
            DynamicObject[] bizBillsFromDb = BusinessDataServiceHelper.load(Arrays.stream(extendedDataEntities)
                            .map(item -> item.getDataEntity().getPkValue()).toArray(),
                    EntityMetadataCache.getDataEntityType(extendedDataEntities[0].getDataEntity().getDataEntityType().getName()));
            for (DynamicObject bizBillDb : bizBillsFromDb) {
                bizBillFromDbMap.put(bizBillDb.getLong("id"), bizBillDb);
            }
            // Collects contract ids from every database row, so that a single query in
            // getCreditGuarantee can resolve their credit flags.
            for (List<DynamicObject> gcUseList : entryFromDbMap.values()) {
                gContractIdSet.addAll(gcUseList.stream().map(use -> use.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
            }
            // Bills without stored uses fall back to their own entries, so those contracts are
            // looked up as well.
            Stream.concat(Arrays.stream(bizInfos), Arrays.stream(bizBillsFromDb)).flatMap(bill -> bill.getDynamicObjectCollection("entry_gcontract").stream())
                    .filter(use -> use.getDynamicObject("gcontract") != null).forEach(use -> gContractIdSet.add(use.getDynamicObject("gcontract").getLong("id")));
        } else {// 从页面执行保存操作
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                DynamicObjectCollection gcUseList = dataEntity.getDataEntity().getDynamicObjectCollection("entry_gcontract");
                gContractIdSet.addAll(gcUseList.stream().filter(use -> use.getDynamicObject("gcontract") != null).map(use -> use.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
            }
        }
        // Maps each guarantee contract id to its credit-guarantee flag; credit-guaranteed
        // contracts are exempt from the amount, status and guarantee-way checks.
        Map<Long, Boolean> creditGuaranteeMap = this.getCreditGuarantee(gContractIdSet);

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject bizBill = dataEntity.getDataEntity();
            if (!fromEdit) {
                // A new bill that is not yet saved has no database copy, so it keeps its in-memory
                // data instead of being replaced by a null lookup.
                if (QueryServiceHelper.exists(bizBill.getDataEntityType().getName(), bizBill.getPkValue())) {
                    bizBill = bizBillFromDbMap.get(bizBill.getLong("id"));
                }
            }
            validate(dataEntity, bizBill, entryFromDbMap, creditGuaranteeMap);

            // Only on submit is a bill rejected for holding "none" or "7" together with another
            // guarantee way; save allows the mix.
            if ("submit".equals(operateKey)) {
                // 拦截无担保及其他担保方式同时存在情况
                String guartype = getGuartTypeVal(bizBill);
                if (EmptyUtil.isNoEmpty(guartype)) {
                    int i = guartype.indexOf(",");
                    // A value that starts with a comma has its first and last characters removed.
                    // For example, ",2,7," becomes "2,7"; it contains "7" and splits into two
                    // parts, so an error is added.
                    if (i == 0) {
                        guartype = guartype.substring(1, guartype.length() - 1);
                    }
                    if (guartype.contains("none") || guartype.contains("7")) {
                        String[] split = guartype.split(",");
                        if (split.length > 1) {
                            addErrorMsg(dataEntity, ResManager.loadKDString("无担保及其他担保方式不能同时存在。", "GuaranteeUseSaveOrSubmitValidator_13", "tmc-fbp-business"));
                        }
                    }
                }
            }

        }

    }

    /**
     * 判断单据的担保方式是否不包含无担保
     *
     * @param bizBill 单据主表数据
     * @return false 担保方式包含无担保(none或7)
     */
    private boolean isValidGuartType(DynamicObject bizBill) {
        // Used by getGuaranteeUseFromDb to skip querying guarantee-use rows for bills marked
        // "none" or "7". It strips a leading comma the same way as the submit check in validate.
        boolean result = true;
        String guartype = getGuartTypeVal(bizBill);
        if (EmptyUtil.isNoEmpty(guartype)) {
            int i = guartype.indexOf(",");
            if (i == 0) {
                guartype = guartype.substring(1, guartype.length() - 1);
            }
            if (guartype.contains("none") || guartype.contains("7")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 获取担保方式值
     */
    private String getGuartTypeVal(DynamicObject bizBill) {
        // Returns an empty string when the bill has no guarantee-way field and is not a loan bill
        // with a loan contract.
        String guartypeVal = "";
        IDataEntityType dataEntityType = bizBill.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String prop = ""; // 担保方式属性
        if (properties.containsKey("guartype")) {
            prop = "guartype";
        }
        if (properties.containsKey("guarantee")) {
            prop = "guarantee";
        }
        // The later checks override the earlier ones, so guaranteeway wins over guarantee, which
        // wins over guartype, when an entity has more than one of them.
        if (properties.containsKey("guaranteeway")) {
            prop = "guaranteeway";
        }
        if (EmptyUtil.isEmpty(prop)) {
            // 借款单没有担保方式的字段，固需要通过合同来获取
            if (loanBillEntityList.contains(bizBill.getDataEntityType().getName()) && properties.containsKey("loancontractbill")) {
                DynamicObject loanContractBill = bizBill.getDynamicObject("loancontractbill");
                if (EmptyUtil.isNoEmpty(loanContractBill)) {
                    DataEntityPropertyCollection subProperties = loanContractBill.getDataEntityType().getProperties();
                    if (subProperties.containsKey("guarantee")) {// 借款合同字段
                        guartypeVal = loanContractBill.getString("guarantee");
                    }
                }
            }
        } else {
            guartypeVal = bizBill.getString(prop);
        }
        return guartypeVal;
    }

    /**
     * 校验担保信息
     *
     * @param bizBills  需要校验的业务单据
     * @param fromEdit  true 使用传入的单据数据，不从数据库重新加载
     * @return 校验结果数据，仅为有问题的单据(key:业务单据ID,value:校验错误提示)
     */
    public Map<Long, String> validate(DynamicObject[] bizBills, boolean fromEdit) {

        Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
        Map<Long, DynamicObject> bizBillFromDbMap = new HashMap<>(bizBills.length);
        Set<Long> gContractIdSet = new HashSet<>(bizBills.length);

        if (!fromEdit) {
            // 查询分录
            entryFromDbMap = getGuaranteeUseFromDb(bizBills);
            // 获取业务数据
            DynamicObject[] bizBillsFromDb = BusinessDataServiceHelper.load(Arrays.stream(bizBills).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType(bizBills[0].getDataEntityType().getName()));
            for (DynamicObject bizBillDb : bizBillsFromDb) {
                bizBillFromDbMap.put(bizBillDb.getLong("id"), bizBillDb);
            }
            for (List<DynamicObject> gcUseList : entryFromDbMap.values()) {
                gContractIdSet.addAll(gcUseList.stream().map(use -> use.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
            }
            // Bills without stored uses fall back to their own entries, so those contracts are
            // looked up as well.
            Stream.concat(Arrays.stream(bizBills), Arrays.stream(bizBillsFromDb)).flatMap(bill -> bill.getDynamicObjectCollection("entry_gcontract").stream())
                    .filter(use -> use.getDynamicObject("gcontract") != null).forEach(use -> gContractIdSet.add(use.getDynamicObject("gcontract").getLong("id")));
        } else {// 从页面执行保存操作
            for (DynamicObject bizBill : bizBills) {
                DynamicObjectCollection gcUseList = bizBill.getDynamicObjectCollection("entry_gcontract");
                gContractIdSet.addAll(gcUseList.stream().filter(use -> use.getDynamicObject("gcontract") != null).map(use -> use.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet()));
            }
        }
        Map<Long, Boolean> creditGuaranteeMap = this.getCreditGuarantee(gContractIdSet);

        Map<Long, String> errorMsgMap = new HashMap<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            if (!fromEdit) {
                bizBill = bizBillFromDbMap.get(bizBill.getLong("id"));
            }
            // A null dataEntity makes addErrorMsg return the text without recording it, so the
            // messages collect in the returned string.
            String errorMsg = validate(null, bizBill, entryFromDbMap, creditGuaranteeMap);
            if ((errorMsg != null) && (errorMsg.length() > 0))
                errorMsgMap.put(bizBill.getLong("id"), errorMsg);
        }

        return errorMsgMap;
    }

    /**
     * 主表提交校验方法
     *
     * @param dataEntity        接口参数中的data，可能包含额外信息
     * @param bizBill           单据主表数据
     * @param entryFromDbMap    从数据库中获取的单据id对应的担保使用分录
     * @param creditGuaranteeMap 担保合同id对应是否信用担保
     * @return 校验错误信息
     */
    public String validate(ExtendedDataEntity dataEntity, DynamicObject bizBill, Map<Long, List<DynamicObject>> entryFromDbMap, Map<Long, Boolean> creditGuaranteeMap) {

        Long billId = bizBill.getLong("id");
        // Database rows win over the bill's own entry_gcontract whenever the database holds any
        // rows for this bill id. Rows whose ratio is zero are dropped before any check.
        List<DynamicObject> gcUseEntryList = (EmptyUtil.isNoEmpty(entryFromDbMap.get(billId)) ?
                entryFromDbMap.get(billId) : bizBill.getDynamicObjectCollection("entry_gcontract"))
                .stream()
                // 过滤无效分录数据
                .filter(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("gratio")) != 0)// 比例不为0
                .collect(Collectors.toList());
        //分录行校验
        StringBuilder errorMsg = validate_guaranteeWayAndEntryCount(dataEntity, bizBill, gcUseEntryList, creditGuaranteeMap);
        if (errorMsg.length() > 0) {
            return errorMsg.toString();
        }

        // 保函申请担保方式校验
        errorMsg = validate_gm_letterofguaapply(dataEntity, bizBill, gcUseEntryList, creditGuaranteeMap);
        if (errorMsg.length() > 0) {
            return errorMsg.toString();
        }

        // With no entries left after the zero-ratio filter, and no guarantee-way errors, the bill
        // passes.
        if (EmptyUtil.isEmpty(gcUseEntryList)) {
            return "";
        }

        String entityName = bizBill.getDataEntityType().getName();
        BigDecimal bizAmount = bizBill.getBigDecimal(getBizProp(entityName, "bizamount"));

        //同步合同额度的借款合同
        Map<Long, BigDecimal> syncDrawAmountMap = new HashMap<>();
        // When the submitted data names a synccreditlimit, every guarantee contract used by that
        // credit limit is validated against the bill's syncdrawamount instead of its business
        // amount.
        if (dataEntity != null && dataEntity.getDataEntity().containsProperty("synccreditlimit")) {
            if (!EmptyUtil.isEmpty(dataEntity.getDataEntity().getDynamicObject("synccreditlimit"))) {
                BigDecimal syncDrawAmount = bizBill.getBigDecimal("syncdrawamount");
                DynamicObject syncCreditLimit = dataEntity.getDataEntity().getDynamicObject("synccreditlimit");
                //根据担保额度取对应的担保合同
                DynamicObjectCollection gcUseBills = GuaranteeUseHelper.getGuaranteeUseBills(syncCreditLimit.getLong("id"));
                for (DynamicObject gcUseBill : gcUseBills) {
                    syncDrawAmountMap.put(gcUseBill.getLong("gcontract"), syncDrawAmount);
                }
            }
        }

        // Per-creditor business amounts keyed by creditor type plus creditor id; only
        // multi-creditor entities use it, for the ratio base and for duplicate keys.
        Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(entityName, bizBill);
        //记录已出现的担保合同，用于重复校验
        Set<String> entryGcIds = new HashSet<>(16);
        Set<String> duplicateNos = new HashSet<>(16);
        //校验分录数据
        for (int i = 0; i < gcUseEntryList.size(); i++) {
            DynamicObject gc = gcUseEntryList.get(i);
            // A row with gstatus "C" may leave its amount and ratio empty.
            final boolean isRelieve = gc.containsProperty("gstatus") && "C".equals(gc.getString("gstatus"));
            DynamicObject gContract = gc.getDynamicObject("gcontract");
            boolean passEmptyCheck = true;
            //担保合同非空校验
            if (EmptyUtil.isEmpty(gContract)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，担保单据编号不能为空。", "GuaranteeUseSaveOrSubmitValidator_01", "tmc-fbp-business", i + 1)));
                passEmptyCheck = false;
            }
            BigDecimal gAmount = gc.getBigDecimal("gamount");
            BigDecimal gRatio = gc.getBigDecimal("gratio");
            //非空校验
            if (EmptyUtil.isEmpty(gAmount)) {
                if (!isRelieve && EmptyUtil.isNoEmpty(gContract) && !creditGuaranteeMap.get(gContract.getLong("id"))) {// 解除状态的分录担保金额可以为空， 信用担保不需要分录校验
                    errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，担保金额不能为空。", "GuaranteeUseSaveOrSubmitValidator_02", "tmc-fbp-business", i + 1)));
                    passEmptyCheck = false;
                }
            }
            if (EmptyUtil.isEmpty(gRatio) && !isRelieve) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，担保比例不能为空。", "GuaranteeUseSaveOrSubmitValidator_03", "tmc-fbp-business", i + 1)));
                passEmptyCheck = false;
            }

            //折算汇率非空校验
            BigDecimal gExChRate = gc.getBigDecimal("gexchrate");
            // The exchange rate is required on every row, including released rows and rows on
            // credit contracts, and a missing rate does not block the later ratio and status
            // checks.
            if (EmptyUtil.isEmpty(gExChRate)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadResFormat("第%s行，折算汇率不能为空。", "GuaranteeUseSaveOrSubmitValidator_00", "tmc-fbp-business", i + 1)));
            }

            //比例计算合理
            if (passEmptyCheck) {
                Long gcContractId = gContract.getLong("id");
                if (!"ifm_bizdealbill".equals(entityName)) {
                    BigDecimal validBizAmount = bizAmount;
                    // The ratio base is chosen in this order: the creditor's own amount for
                    // multi-creditor credit guarantees, then the synced drawdown amount, then the
                    // bill's business amount.
                    if (GuaranteeUseHelper.getMultiCreditorFlag(entityName) &&// 业务单据代偿方多债权人
                            creditGuaranteeMap.getOrDefault(gcContractId, false) &&
                            bizAmountMap.containsKey(gc.getString("gcreditortype") + gc.getLong("gcreditor"))) {// 按债权人取业务金额
                        validBizAmount = bizAmountMap.get(gc.getString("gcreditortype") + gc.getLong("gcreditor"));
                    } else if (!EmptyUtil.isEmpty(syncDrawAmountMap) && !EmptyUtil.isEmpty(syncDrawAmountMap.get(gcContractId))) {// 同步合同额度时取同步提款金额
                        validBizAmount = syncDrawAmountMap.get(gcContractId);
                    }
                    if (EmptyUtil.isNoEmpty(gAmount) && EmptyUtil.isNoEmpty(validBizAmount)) {
                        // The amount is divided at its own scale, then multiplied by 100 and both
                        // sides are rounded half-up to whole percent. For example, 50.00 against a
                        // base of 200.00 gives 0.25, then 25, which matches a ratio of 25.4 but
                        // not one of 26.
                        if (gRatio.setScale(0, RoundingMode.HALF_UP).compareTo(gAmount.divide(validBizAmount, RoundingMode.HALF_UP).multiply(Constants.ONE_HUNDRED).setScale(0, RoundingMode.HALF_UP)) != 0) {
                            errorMsg.append(addErrorMsg(dataEntity, String.format(ResManager.loadResFormat("第%1$s行，担保合同%2$s所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。", "GuaranteeUseSaveOrSubmitValidator_04", "tmc-fbp-business"), i + 1, gContract.getString("guaranteeno"))));
                        }
                    }
                }
                //合同数据检查
                if (!creditGuaranteeMap.getOrDefault(gcContractId, false)) {
                    if (!BillStatusEnum.AUDIT.getValue().equals(gContract.getString("billstatus"))) {
                        errorMsg.append(addErrorMsg(dataEntity, String.format(ResManager.loadResFormat("第%1$s行，担保合同%2$s非审核状态。", "GuaranteeUseSaveOrSubmitValidator_07", "tmc-fbp-business"), i + 1, gContract.getString("guaranteeno"))));
                    }
                    if ("closed".equals(gContract.getString("bizstatus"))) {
                        errorMsg.append(addErrorMsg(dataEntity, String.format(ResManager.loadResFormat("第%1$s行，担保合同%2$s业务状态已是关闭状态。", "GuaranteeUseSaveOrSubmitValidator_08", "tmc-fbp-business"), i + 1, gContract.getString("guaranteeno"))));
                    }
                }
            }
            if (gContract != null) {
                String gContractId = String.valueOf(gContract.getLong("id"));
                //特殊处理一下多债权人
                boolean multiCreditorFlag = GuaranteeUseHelper.getMultiCreditorFlag(entityName);
                // For multi-creditor entities, a known creditor is appended to the key, so one
                // contract used once per creditor is stored under separate keys.
                if (multiCreditorFlag && bizAmountMap.containsKey(gc.getString("gcreditortype") + gc.getLong("gcreditor"))) {
                    gContractId += gc.getString("gcreditortype") + gc.getLong("gcreditor");
                }
                // The duplicate check uses the same key, so a contract repeated for the same
                // creditor is reported.
                if (entryGcIds.contains(gContractId)) {
                    duplicateNos.add(gContract.getString("guaranteeno"));
                }
                entryGcIds.add(gContractId);
            }
        }

        // Duplicates are reported once per bill, listing the distinct contract numbers joined by
        // commas.
        if (EmptyUtil.isNoEmpty(duplicateNos)) {
            errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保信息中担保合同%s存在重复。", "GuaranteeUseSaveOrSubmitValidator_05", "tmc-fbp-business", String.join(",", duplicateNos))));
        }

        return errorMsg.toString();
    }

    /**
     * Loads the given guarantee contracts with their guarantee's creditguarantee flag. Ids that
     * are not found have no key, which is why some callers use getOrDefault with false.
     */
    private Map<Long, Boolean> getCreditGuarantee(Set<Long> gContractIdSet) {
        DynamicObject[] guaranteeArr = BusinessDataServiceHelper.load("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee", new QFilter[]{new QFilter("id", "in", gContractIdSet)});
        return Arrays.stream(guaranteeArr).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getBoolean("guarantee.creditguarantee")));
    }

    /**
     * 判断当前单据是否可以不用录入担保合同。不可以保存单据时提示必须要录入担保合同
     *
     * @param bizBill 单据对象
     * @return true 单据可以不用录入担保合同。
     */
    private boolean canSkipMustInputEntry(DynamicObject bizBill) {
        // 仅借款类单据可放开该规则
        if (!loanBillEntityList.contains(bizBill.getDataEntityType().getName())) {
            return false;
        }
        // 单据本身有eassrcid来源时不做该拦截
        if (bizBill.getDataEntityType().getProperties().containsKey("eassrcid") && EmptyUtil.isNoEmpty(bizBill.getString("eassrcid"))) {
            return true;
        }

        // 借款合同有eassrcid来源时不做担保信息是否录入拦截
        Long cid = bizBill.getDynamicObject("loancontractbill").getLong("id");
        DynamicObject contract = QueryServiceHelper.queryOne("cfm_loancontractbill", "eassrcid",
                new QFilter[]{new QFilter("id", "=", cid)});
        if (contract != null && EmptyUtil.isNoEmpty(contract.getString("eassrcid"))) {
            return true;
        }
        return false;
    }

    /**
     * 分录行校验，当单据的担保方式与担保合同中的担保方式不是同为'保证','抵押','质押'时，分录中能否允许存在信息。
     */
    private StringBuilder validate_guaranteeWayAndEntryCount(ExtendedDataEntity dataEntity, DynamicObject bizBill, List<DynamicObject> gcUseEntryList, Map<Long, Boolean> creditMap) {
        StringBuilder errorMsg = new StringBuilder();
        String guaranteeWayColumn, guaranteeWay_ensure, guaranteeWay_mortgage, guaranteeWay_pledge;
        // ifm_bizdealbill qualifies only when its applitype is fin_apply or loan_apply. The
        // syncing-loan-contract branch is joined by OR, so it applies whatever the entity list
        // says.
        if (validGuaranteeEntityList.contains(bizBill.getDataEntityType().getName()) && (!"ifm_bizdealbill".equals(bizBill.getDataEntityType().getName()) || Arrays.asList("fin_apply", "loan_apply").contains(bizBill.getString("applitype"))) || validLoancontractSyncDraw(bizBill)) {
            guaranteeWayColumn = "cfm_loanbill_bond".equals(bizBill.getDataEntityType().getName()) ? "guaranteeway" : "guarantee";
            guaranteeWay_ensure = "2";
            guaranteeWay_mortgage = "4";
            guaranteeWay_pledge = "5";
        } else if ("gm_letterofguarantee".equals(bizBill.getDataEntityType().getName())) {// 开出保函类型
            guaranteeWayColumn = "guaranteeway";
            guaranteeWay_ensure = "ensure";
            guaranteeWay_mortgage = "mortgage";
            guaranteeWay_pledge = "pledge";
        } else {
            return errorMsg;
        }

        String guarantee = getGuaranteeWay(bizBill, guaranteeWayColumn);
        // Credit-guarantee rows and rows without a contract are excluded from the forbidden-entries
        // and match checks, but the missing-entries check below still counts them through
        // gcUseEntryList.
        Set<DynamicObject> gcUseEntrySet = gcUseEntryList.stream().filter(e -> e.getDynamicObject("gcontract") != null && !creditMap.get(e.getDynamicObject("gcontract").getLong("id"))).collect(Collectors.toSet());// 担保使用分录中去除信用担保
        if (EmptyUtil.isNoEmpty(guarantee) &&
                ((guarantee.indexOf(guaranteeWay_ensure) != -1) || (guarantee.indexOf(guaranteeWay_mortgage) != -1)
                        || (guarantee.indexOf(guaranteeWay_pledge) != -1))) {  // 保证、抵押或质押
            // 当单据 担保方式为 保证\抵押\质押 时，校验业务单据是否可以不填担保合同
            if (EmptyUtil.isEmpty(gcUseEntryList) && isRelateDebt(bizBill) && !canSkipMustInputEntry(bizBill)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。", "GuaranteeUseSaveOrSubmitValidator_10", "tmc-fbp-business")));
                return errorMsg;
            }
        } else if (EmptyUtil.isNoEmpty(gcUseEntrySet)) {// 没有任何担保或其他情况，担保信息分录行数应为0
            errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。", "GuaranteeUseSaveOrSubmitValidator_11", "tmc-fbp-business")));
            return errorMsg;
        }
        // 校验分录行拥有担保合同的担保方式与单据上的担保方式匹配性
        for (DynamicObject gcUseEntry : gcUseEntrySet) {
            DynamicObject gContract = gcUseEntry.getDynamicObject("gcontract");
            if (ObjectUtils.isEmpty(gContract)) {
                // 如果担保合同为空,则忽略处理
                continue;
            }
            String gGuaranteeWay = gContract.getString("guaranteeway");
            if (!isMatch(guarantee, gGuaranteeWay)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保合同“%s”的担保方式与单据不匹配。", "GuaranteeUseSaveOrSubmitValidator_12", "tmc-fbp-business", gContract.getString("billno"))));
            }
        }
        return errorMsg;
    }


    /**
     * 获取单据的担保方式字段
     *
     * @param bizBill              单据
     * @param guaranteeWayColumn   担保方式字段
     * @return 非借款单，取自身字段，借款单取借款合同字段
     */
    public String getGuaranteeWay(DynamicObject bizBill, String guaranteeWayColumn) {
        // Loan bills read the column from their loan contract, so a loan bill without
        // loancontractbill cannot be evaluated here.
        if (loanBillEntityList.contains(bizBill.getDataEntityType().getName())) {
            return bizBill.getDynamicObject("loancontractbill").getString(guaranteeWayColumn);
        } else {
            return bizBill.getString(guaranteeWayColumn);
        }
    }


    private boolean isRelateDebt(DynamicObject bizBill) {
        // The main-org field name comes from entity metadata. Without a main org, debt relation is
        // assumed, which makes guarantee entries required.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBill.getDataEntityType().getName());
        String mainOrg = dataEntityType.getMainOrg();
        if (!EmptyUtil.isEmpty(mainOrg) && !EmptyUtil.isEmpty(bizBill.getDynamicObject(mainOrg))) {
            return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(), bizBill.getDynamicObject(mainOrg).getLong("id"), "isrelatedebt");
        } else {
            return true;
        }
    }

    //判断单据的担保方式和担保合同的担保方式是否包含相同的类型
    private boolean isMatch(String billGuaranteeWay, String gGuaranteeWay) {
        // Returns true as soon as one map entry's code or word appears in both strings. For
        // example, "2,4" and "mortgage" match through "4"/"mortgage", while "5" and "ensure" match
        // nothing and return false.
        for (Map.Entry<String, String> entry : guaranteeWayMap.entrySet()) {
            // 判断单据担保方式和担保合同的担保方式是否包含相同的类型，若有就不做拦截。
            if ((billGuaranteeWay.contains(entry.getKey()) || billGuaranteeWay.contains(entry.getValue())) &&
                    (gGuaranteeWay.contains(entry.getKey()) || gGuaranteeWay.contains(entry.getValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保函申请担保方式校验
     */
    private StringBuilder validate_gm_letterofguaapply(ExtendedDataEntity dataEntity,
                                                       DynamicObject bizBill,
                                                       List<DynamicObject> gcUseEntryList,
                                                       Map<Long, Boolean> creditMap) {
        StringBuilder errorMsg = new StringBuilder();
        // Applies only to gm_letterofguaapply, and always uses the word codes ensure, mortgage and
        // pledge.
        if (!"gm_letterofguaapply".equals(bizBill.getDataEntityType().getName())) {
            return errorMsg;
        }
        Set<DynamicObject> gcUseEntrySet = gcUseEntryList.stream()
                .filter(e -> e.getDynamicObject("gcontract") != null && !creditMap.get(e.getDynamicObject("gcontract").getLong("id"))).collect(Collectors.toSet());
        String guaranteeWay = bizBill.getString("guaranteeway");
        String bizType = bizBill.getString("biztype");
        // Presence rules apply only to "change" applications, and there is no eassrcid exemption
        // here; the guarantee-way match below runs for every biz type.
        if ("change".equals(bizType)) {
            if (EmptyUtil.isNoEmpty(guaranteeWay) &&
                    ((guaranteeWay.indexOf("ensure") != -1) || (guaranteeWay.indexOf("mortgage") != -1)
                            || (guaranteeWay.indexOf("pledge") != -1))) {  // 保证、抵押或质押
                // 当单据 担保方式为 保证\抵押\质押 时，校验业务单据是否可以不填担保合同
                if (EmptyUtil.isEmpty(gcUseEntryList) && isRelateDebt(bizBill)) {
                    errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。", "GuaranteeUseSaveOrSubmitValidator_10", "tmc-fbp-business")));
                }
            } else if (EmptyUtil.isNoEmpty(gcUseEntrySet)) {// 没有任何担保或其他情况，担保信息分录行数应为0
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。", "GuaranteeUseSaveOrSubmitValidator_11", "tmc-fbp-business")));
            }
        }
        // 校验分录行拥有担保合同的担保方式与单据上的担保方式匹配性
        for (DynamicObject gcUseEntry : gcUseEntrySet) {
            DynamicObject gContract = gcUseEntry.getDynamicObject("gcontract");
            String gGuaranteeWay = gContract.getString("guaranteeway");
            if (!isMatch(guaranteeWay, gGuaranteeWay)) {
                errorMsg.append(addErrorMsg(dataEntity, ResManager.loadKDString("担保合同“%s”的担保方式与单据不匹配。", "GuaranteeUseSaveOrSubmitValidator_12", "tmc-fbp-business", gContract.getString("billno"))));
            }
        }
        return errorMsg;
    }

    /**
     * 根据业务单据build担保分录的查询条件，并查找符合条件的担保使用信息
     *
     * @param bizBills 提交的单据
     * @return 返回<单据id, 对应的担保使用信息>的Map
     */
    private Map<Long, List<DynamicObject>> getGuaranteeUseFromDb(DynamicObject[] bizBills) {
        // Returned unchanged when no bill qualifies or no rows are found; callers only read from
        // it.
        Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
        // 收集担保分录的查询条件
        List<Long> srcIdSet = new ArrayList<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            // Bills whose guarantee type contains "none" or "7", or that have no id yet, are not
            // queried, so validate falls back to their in-memory entry_gcontract.
            if (isValidGuartType(bizBill)) {
                Long billId = bizBill.getLong("id");
                if (EmptyUtil.isNoEmpty(billId)) {
                    srcIdSet.add(billId);
                }
            }
        }
        if (EmptyUtil.isEmpty(srcIdSet)) {
            return entryFromDbMap;
        }
        // find the relative gurantee use entry records from database
        QFilter idFilter = new QFilter("gsrcbillid", "in", srcIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", G_USE_PROPS), new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return entryFromDbMap;
        }
        entryFromDbMap = new HashMap<>(16);
        for (DynamicObject gcUse : gcUseBills) {
            // add to the entry map
            Long srcBizBillId = gcUse.getLong("gsrcbillid");
            // Rows are grouped by source bill id in load order, so entry numbers in error messages
            // follow this order on the database path.
            List<DynamicObject> gcUseList = entryFromDbMap.get(srcBizBillId);
            if (gcUseList == null) {
                gcUseList = new ArrayList<>();
                entryFromDbMap.put(srcBizBillId, gcUseList);
            }
            gcUseList.add(gcUse);
        }
        return entryFromDbMap;
    }

    /**
     * 记录错误信息
     *
     * @param dataEntity    单据数据，为空时只返回错误信息不记录。
     * @param content       错误信息
     * @return  错误信息
     */
    public String addErrorMsg(ExtendedDataEntity dataEntity, String content) {
        if (dataEntity != null) {
            addErrorMessage(dataEntity, content);
        }
        return content;
    }

    /**
     * <p>
     * 判断合同是否需要同步合同额度
     * </p>
     */
    private boolean validLoancontractSyncDraw(DynamicObject bizBill) {
        // True only for the four loan or lease contract entities that have an issyncdraw property
        // set to true; such contracts get the numeric-code guarantee-way check even though they
        // are not in validGuaranteeEntityList.
        String dataEntityName = bizBill.getDataEntityType().getName();
        return (("cfm_loancontractbill".equals(dataEntityName)
                || "cfm_loancontract_bo".equals(dataEntityName)
                || "cim_invest_contract".equals(dataEntityName)
                || "fl_leasecontractbill".equals(dataEntityName))
                && (bizBill.containsProperty("issyncdraw"))
                && (bizBill.getBoolean("issyncdraw")));
    }

}
