/*
 * Runs on save or submit from the fee detail edit page and checks every row of the first bill's
 * feedetail entry. Fee type, fee date, fee amount and counterparty type must be present, and a
 * counterparty name must match an existing record of the chosen type. Where the entry has an
 * excrate column, it must be filled. Only the first element of the batch is examined, and only
 * when the option variable FeeDetailEditPageSaveOp is non-empty. Missing fields and unmatched
 * counterparties go through addMessage, while an empty excrate goes through addErrorMessage, and
 * the row numbers in the messages are one-based.
 */
package kd.tmc.fbp.business.validate.feedetail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 费用录入保存校验器
 */
public class FeeDetailSaveOrSubmitOpValidator extends AbstractTmcBizOppValidator {


    /**
     * Extends the parent's field list with billno and the feedetail columns that validate reads.
     */
    @Override
    public List<String> getSelector() {
        // The list returned by super is added to in place and then returned.
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("feedetail");
        sic.add("feedetail.feeoppunittype");
        sic.add("feedetail.feeoppunittext");
        sic.add("feedetail.feetype");
        sic.add("feedetail.feepaydate");
        sic.add("feedetail.feeamt");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, String> variables = getOption().getVariables();
        // This variable works as a switch: when it is absent or empty, the whole check is skipped.
        String formId = variables.get("FeeDetailEditPageSaveOp");
        if(EmptyUtil.isNoEmpty(formId)){
            // Only the first entity of the batch is read, whatever the batch size.
            DynamicObject info = dataEntity[0].getDataEntity();
            // The bill's metadata is looked up to find which property holds the main organisation,
            // which the supplier and customer filter needs further down.
            MainEntityType tagEntityType = MetadataServiceHelper.getDataEntityType(info.getDataEntityType().getName());
            DynamicObject mainOrg = info.getDynamicObject(tagEntityType.getMainOrg());
            DynamicObjectCollection feeDetailEntrys = info.getDynamicObjectCollection("feedetail");
            for (int i = 0; i < feeDetailEntrys.size(); i++) {
                DynamicObject feeEntry = feeDetailEntrys.get(i);
                String feeType = feeEntry.getString("feetype");
                // Each check is independent, so one row can produce several messages. For example,
                // index 2 with no type and no date gives two messages, both naming row 3.
                if (EmptyUtil.isEmpty(feeType)) {
                    this.addMessage(dataEntity[0], String.format(ResManager.loadKDString("费用明细的第%s行费用类型不能为空。", "FeeDetailSaveOrSubmitOpValidator_1", "tmc-fbp-business"), i + 1));
                }
                Date feePayDate = feeEntry.getDate("feepaydate");
                if (EmptyUtil.isEmpty(feePayDate)) {
                    this.addMessage(dataEntity[0], String.format(ResManager.loadKDString("费用明细的第%s行费用日期不能为空。", "FeeDetailSaveOrSubmitOpValidator_2", "tmc-fbp-business"), i + 1));
                }
                BigDecimal feeAmt = feeEntry.getBigDecimal("feeamt");
                if (EmptyUtil.isEmpty(feeAmt)) {
                    this.addMessage(dataEntity[0], String.format(ResManager.loadKDString("费用明细的第%s行费用金额不能为空。", "FeeDetailSaveOrSubmitOpValidator_3", "tmc-fbp-business"), i + 1));
                }
                String oppType = feeEntry.getString("feeoppunittype");
                if (EmptyUtil.isEmpty(oppType)) {
                    this.addMessage(dataEntity[0], String.format(ResManager.loadKDString("费用明细的第%s行对方单位类型不能为空。", "FeeDetailSaveOrSubmitOpValidator_4", "tmc-fbp-business"), i + 1));
                }
                String oppName = feeEntry.getString("feeoppunittext");
                // The name is looked up only when both type and name are filled and the type is
                // not OTHER, so OTHER counterparties are free text and are never checked.
                if (EmptyUtil.isNoEmpty(oppType) && EmptyUtil.isNoEmpty(oppName) && !OppUnitTypeEnum.OTHER.getValue().equals(oppType)) {
                    // The counterparty type value is used as the entity name for both
                    // getBaseDataFilter and exists.
                    QFilter existFilter = new QFilter("name", "=", oppName);
                    if (OppUnitTypeEnum.SUPPLIER.getValue().equals(oppType) || OppUnitTypeEnum.CUSTOMER.getValue().equals(oppType)) {
                        // For suppliers and customers, the name search is narrowed to base data
                        // available to the bill's main organisation.
                        existFilter.and(BaseDataServiceHelper.getBaseDataFilter(oppType, mainOrg.getLong("id")));
                    }
                    // The name must equal an existing record's name exactly, so a hand-typed name
                    // that differs fails with a prompt to pick the counterparty again.
                    if (!TmcDataServiceHelper.exists(oppType, existFilter.toArray())) {
                        this.addMessage(dataEntity[0], String.format(ResManager.loadKDString("费用明细的第%s行对方单位类型和对方单位值不匹配，请重新点击对方单位选择。","FeeDetailSaveOrSubmitOpValidator_5", "tmc-fbp-business"), i + 1));
                    }
                }
                // containsProperty guards against entry types that have no excrate column. Only
                // this check is raised as an error rather than a plain message.
                if (feeEntry.containsProperty("excrate")) {
                    BigDecimal excrate = feeEntry.getBigDecimal("excrate");
                    if (EmptyUtil.isEmpty(excrate)) {
                        this.addErrorMessage(dataEntity[0], String.format(ResManager.loadKDString("费用明细的第%s行折债务币种汇率不能为空。", "FeeDetailSaveOrSubmitOpValidator_6", "tmc-fbp-business"), i + 1));
                    }
                }
            }
        }
    }

}
