/*
 * Backfills deposit revenue bills for historical release bills and redeposit bills that have none
 * yet. syncData runs the release part first and the redeposit part second; both read and rewrite
 * the same result text, so messages appear in that order. Each part queries candidate bills and
 * drops those whose revenue bill already exists. For each remaining bill it picks the upstream
 * deposit entity from the finance org type and invest type, runs push2revenue with operate
 * variables, and audits the new revenue bill when the source bill is already in a final state. A
 * failing bill only adds a message; the loop goes on, and the count of successes is appended at
 * the end.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>为历史解活单和续存单补充生成存款收益单
 */
public class HistoryDepositCreateRevenueService implements ITmcSyncData {


    @Override
    public SyncDataResult syncData() {
        // The result text is seeded with an empty string so that each part can build its
        // StringBuilder from getResult().
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        result.setResult("");

        // Each part appends its own summary, so the final text always holds one release message
        // and one redeposit message.
        dealReleaseBillPart(result);
        dealRedepositBillPart(result);

        result.setEndDate(new Date());
        return result;
    }

    /**
     * Candidates are non-saved deposits produced by a redeposit, with an investment variety and a
     * finance org set; srcdepositno holds the bill number of the deposit before the redeposit and
     * links everything below.
     */
    private void dealRedepositBillPart(SyncDataResult result) {
        StringBuilder sb = new StringBuilder(result.getResult());
        QFilter qFilter = new QFilter("isredepositgenerate", "=", true);
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        // The "> 0" conditions keep only rows whose reference id is filled in.
        qFilter.and(new QFilter("investvarieties", ">", 0L));
        qFilter.and(new QFilter("finorginfo", ">", 0L));
        DynamicObjectCollection oriDepositCols = QueryServiceHelper.query(
                "cim_deposit",
                "billno,srcdepositno,investvarieties.investtype investtype,intdate,expireredeposit,srcinterest,billstatus,finorginfo",
                new QFilter[]{qFilter});

        if (EmptyUtil.isEmpty(oriDepositCols)) {
            sb.append(ResManager.loadKDString("续存单部分历史数据无需升级。", "HistoryDepositCreateRevenueService_1", "tmc-fbp-business"));
            result.setResult(sb.toString());
            return;
        }

        List<String> srcDepositNos = oriDepositCols.stream().map(r -> r.getString("srcdepositno")).collect(Collectors.toList());
        // 存款收益表保存了续存单的srcdepositno,即转续存前的存款单号
        QFilter revenueFilter = new QFilter("loanbillno", "in", srcDepositNos);

        // Only redeposit-type revenue counts here, so a redeem revenue bill on the same loan bill
        // number does not mark the redeposit as done.
        revenueFilter.and(new QFilter("revenuesort", "=", "redeposit_revenue"));

        DynamicObjectCollection dptRevenueCols = QueryServiceHelper.query(
                "cim_dptrevenue",
                "loanbillno",
                new QFilter[]{revenueFilter});

        List<String> revenuedList = dptRevenueCols.stream().map(r -> r.getString("loanbillno")).collect(Collectors.toList());

        // A redeposit is skipped when a redeposit_revenue row carries its srcdepositno as
        // loanbillno. For example, srcdepositno D001 is dropped if such a row with loanbillno D001
        // exists.
        List<DynamicObject> filterdDeposits = oriDepositCols.stream().filter(r -> !revenuedList.contains(r.getString("srcdepositno"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(filterdDeposits)) {
            sb.append(ResManager.loadKDString("续存单部分历史数据已全部升级。", "HistoryDepositCreateRevenueService_2", "tmc-fbp-business"));
            result.setResult(sb.toString());
            return;
        }

        int i = 0;
        for (DynamicObject redeposit : filterdDeposits) {
            // The push runs on the source deposit, looked up by bill number in cim_deposit. If
            // nothing is found, the bill is skipped with no message and is not counted.
            List<Object> srcDepositIds = QueryServiceHelper.queryPrimaryKeys("cim_deposit", new QFilter[]{new QFilter("billno", "=", redeposit.getString("srcdepositno"))}, "", -1);
            if (EmptyUtil.isEmpty(srcDepositIds)) {
                continue;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("const_operate_var", "fromRedeposit");
            // The business date is the redeposit's interest date formatted as yyyy-MM-dd, and the
            // source interest is passed as the actual pre-interest amount in string form.
            option.setVariableValue("bizdate", DateUtils.formatString(redeposit.getDate("intdate"), "yyyy-MM-dd"));
            option.setVariableValue("expireredeposit", redeposit.getString("expireredeposit"));
            option.setVariableValue("actpreinstamt", redeposit.getBigDecimal("srcinterest").toString());
            option.setVariableValue("ishistorybuild", "1");
            String upstreamEntity = getUpstreamEntity(redeposit);
            // An empty entity means the finance org or its type could not be loaded, so the bill
            // is reported as suspect data and skipped.
            if (EmptyUtil.isEmpty(upstreamEntity)) {
                sb.append(String.format(ResManager.loadKDString("续存单部分续存单号“%s”生成收益单失败，疑是脏数据，请检查。", "HistoryDepositCreateRevenueService_3", "tmc-fbp-business")
                        , redeposit.getString("billno")));
                continue;
            }
            // 执行操作
            try {
                TmcOperateServiceHelper.execOperate("push2revenue", upstreamEntity, srcDepositIds.toArray(), option);
                // 单据状态是已审核：将存款收益单也进行审核
                if ("C".equals(redeposit.getString("billstatus"))) {
                    // The revenue entity follows the upstream prefix. For example,
                    // cim_noticedeposit gives cim_dptrevenue and ifm_deposit gives ifm_dptrevenue.
                    String revenueEntity = upstreamEntity.startsWith("cim_") ? "cim_dptrevenue" : "ifm_dptrevenue";
                    QFilter depositRevenueFilter = new QFilter("loanbillno", "=", redeposit.getString("srcdepositno"));
                    depositRevenueFilter.and(new QFilter("revenuesort", "=", "redeposit_revenue"));
                    List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(revenueEntity, new QFilter[]{depositRevenueFilter}, "", -1);
                    // A fresh option keeps the push variables out of the audit call.
                    option = OperateOption.create();
                    option.setVariableValue("const_operate_var", "fromRedeposit");
                    TmcOperateServiceHelper.execOperate("audit", revenueEntity, revenueIds.toArray(), option);
                }

                // The count only grows when the push, and the audit if one was needed, did not
                // throw.
                i++;
            } catch (Exception e) {
                // The exception message is appended with the bill number, and processing moves on
                // to the next bill.
                sb.append(String.format(ResManager.loadKDString("续存单部分续存单号“%1$s”生成收益单失败：“%2$s”。", "HistoryDepositCreateRevenueService_4", "tmc-fbp-business")
                        , redeposit.getString("billno"), e.getMessage()));
            }
        }

        sb.append(String.format(ResManager.loadKDString("续存单部分成功补充生成收益单共%d笔。", "HistoryDepositCreateRevenueService_5", "tmc-fbp-business"), i));
        result.setResult(sb.toString());
    }

    /**
     * Candidates are non-saved release bills flagged to generate revenue, with a source deposit
     * (finbillno), an investment variety, a finance org and a non-blank trade channel. They are
     * sorted by finbillno and then redeemdate, so releases of the same deposit are handled in
     * redeem date order.
     */
    private void dealReleaseBillPart(SyncDataResult result) {
        StringBuilder sb = new StringBuilder(result.getResult());

        QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        qFilter.and(new QFilter("isrevenue", "=", true)); // 生成收益单标志 true
        qFilter.and(new QFilter("finbillno", ">", 0L)); // 解活原单 finbillno
        qFilter.and(new QFilter("investvarieties", ">", 0L));
        qFilter.and(new QFilter("finorginfo", ">", 0L));
        // This excludes both an empty and a single-space trade channel.
        qFilter.and(QFilter.of("tradechannel !='' and tradechannel !=' '"));
        DynamicObjectCollection oriReleaseCols = QueryServiceHelper.query(
                "cim_release",
                "id,billno,finbillno,investvarieties.investtype investtype,billstatus,tradechannel,bebankstatus,redeemdate,finorginfo",
                new QFilter[]{qFilter},
                "finbillno,redeemdate");

        if (EmptyUtil.isEmpty(oriReleaseCols)) {
            sb.append(ResManager.loadKDString("解活单部分历史数据无需升级。", "HistoryDepositCreateRevenueService_6", "tmc-fbp-business"));
            result.setResult(sb.toString());
            return;
        }

        List<Long> releaseIds = oriReleaseCols.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // 判断存款收益是否已经升级过，没有就升级
        QFilter revenueFilter = new QFilter("srcreleaseid", "in", releaseIds);
        DynamicObjectCollection revenueCols = QueryServiceHelper.query(
                "cim_dptrevenue",
                "id,srcreleaseid",
                new QFilter[]{revenueFilter});
        revenueCols.addAll(QueryServiceHelper.query("ifm_dptrevenue", "id,srcreleaseid", new QFilter[]{revenueFilter}));

        List<Long> revenuedReleaseIds = revenueCols.stream().map(r -> r.getLong("srcreleaseid")).collect(Collectors.toList());

        // A release counts as done when any cim_dptrevenue or ifm_dptrevenue row has srcreleaseid
        // equal to its id.
        List<DynamicObject> filterdReleaseBills = oriReleaseCols.stream().filter(r -> !revenuedReleaseIds.contains(r.getLong("id"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(filterdReleaseBills)) {
            sb.append(ResManager.loadKDString("解活单部分历史数据已全部升级。", "HistoryDepositCreateRevenueService_7", "tmc-fbp-business"));
            result.setResult(sb.toString());
            return;
        }

        int i = 0;
        // 升级存款收益数据，生成的收益单记录来源解活单id
        for (DynamicObject releaseBill : filterdReleaseBills) {
            // finbillno holds the id of the source deposit, which is the bill pushed below.
            long depositId = releaseBill.getLong("finbillno");
            OperateOption option = OperateOption.create();
            option.setVariableValue("const_operate_var", "fromRelease");
            // srcreleaseid stamps the new revenue bill with the release id. The done check above,
            // bindBotpRelation and the audit lookup below all find the bill through this value.
            option.setVariableValue("srcreleaseid", String.valueOf(releaseBill.getLong("id")));
            option.setVariableValue("revenuesort", "redeem_revenue");
            // The business date is the redeem date, and the revenue is sorted as redeem revenue.
            option.setVariableValue("bizdate", DateUtils.formatString(releaseBill.getDate("redeemdate"), "yyyy-MM-dd"));
            option.setVariableValue("ishistorybuild", "1");

            String upstreamEntity = getUpstreamEntity(releaseBill);
            if (EmptyUtil.isEmpty(upstreamEntity)) {
                sb.append(String.format(ResManager.loadKDString("解活单部分单号“%s”生成收益单失败，疑是脏数据，请检查。", "HistoryDepositCreateRevenueService_8", "tmc-fbp-business")
                        , releaseBill.getString("billno")));
                continue;
            }

            try {
                TmcOperateServiceHelper.execOperate("push2revenue", upstreamEntity, new Object[]{depositId}, option);
                // This must run after the push, because it looks up the revenue bill the push has
                // just created.
                bindBotpRelation(releaseBill);


                String billStatus = releaseBill.getString("billstatus");
                String tradeChannel = releaseBill.getString("tradechannel");
                String beBankStatus = releaseBill.getString("bebankstatus");
                // && binds tighter than ||, so an audit happens only in two cases: an offline
                // release that is audited, or an online release that is audited with bank status
                // TS. For example, an online release with status C and any other bank status is
                // counted but not audited.
                if ("offline".equals(tradeChannel) && "C".equals(billStatus)
                        || "online".equals(tradeChannel) && "C".equals(billStatus) && "TS".equals(beBankStatus)) {
                    String revenueEntity = upstreamEntity.startsWith("cim_") ? "cim_dptrevenue" : "ifm_dptrevenue";
                    List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(revenueEntity, new QFilter[]{new QFilter("srcreleaseid", "=", releaseBill.getLong("id"))}, "", -1);
                    option = OperateOption.create();
                    // The audit here is marked with fromReleaseAudit instead of the
                    // const_operate_var marker used in the redeposit part.
                    option.setVariableValue("fromReleaseAudit", "true");
                    TmcOperateServiceHelper.execOperate("audit", revenueEntity, revenueIds.toArray(), option);
                }
                i++;
            } catch (Exception e) {
                sb.append(String.format(ResManager.loadKDString("解活单部分单号“%1$s”生成收益单失败：“%2$s”。", "HistoryDepositCreateRevenueService_9", "tmc-fbp-business")
                        , releaseBill.getString("billno"), e.getMessage()));
            }
        }

        sb.append(String.format(ResManager.loadKDString("解活单部分成功补充生成收益单共%d笔。", "HistoryDepositCreateRevenueService_10", "tmc-fbp-business"), i));
        result.setResult(sb.toString());
    }


    /**
     * 获取上游存款单实体<br>
     * 1.结算中心组织 且非通知存款 - ifm_deposit<br>
     * 2.结算中心组织 且通知存款 - ifm_notice_deposit<br>
     * 3.非结算中心组织 且非通知存款 - cim_deposit<br>
     * 4.非结算中心组织 且通知存款 - cim_noticedeposit<br>
     * 取不到组织信息时返回空串
     */
    private String getUpstreamEntity(DynamicObject releaseBill) {
        String upstreamEntity = "";

        // Both parts call this, because their query rows both carry finorginfo and the aliased
        // investtype field. The org is loaded from the cache by that id.
        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(releaseBill.getLong("finorginfo"), "bd_finorginfo");
        if (EmptyUtil.isEmpty(finOrgInfo)) {
            return upstreamEntity;
        }

        DynamicObject finorgType = finOrgInfo.getDynamicObject("finorgtype");
        if (EmptyUtil.isEmpty(finorgType)) {
            return upstreamEntity;
        }

        // The org is a settlement center only when its type equals the CLEARINGHOUSE value; any
        // other type takes the cim branch.
        boolean isSettleCenter = FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finorgType.getString("type"));
        if (isSettleCenter) {
            // investtype is the alias selected from investvarieties.investtype in the callers'
            // queries.
            String investType = releaseBill.getString("investtype");
            if (InvestTypeEnum.isNotice(investType)) {
                upstreamEntity = "ifm_notice_deposit";
            } else {
                upstreamEntity = "ifm_deposit";
            }
        } else {
            String investType = releaseBill.getString("investtype");
            if (InvestTypeEnum.isNotice(investType)) {
                upstreamEntity = "cim_noticedeposit";
            } else {
                upstreamEntity = "cim_deposit";
            }
        }

        return upstreamEntity;
    }

    /**
     * 获取交给botp保存关联关系的上游解活单实体<br>
     * 1.结算中心组织 且非通知存款 - ifm_release<br>
     * 2.结算中心组织 且通知存款 - ifm_notice_release<br>
     * 3.非结算中心组织 且非通知存款 - cim_release<br>
     * 4.非结算中心组织 且通知存款 - cim_noticerelease<br>
     * 取不到组织信息时返回空串
     */
    private String getReleaseUpstreamEntity(DynamicObject releaseBill) {
        String upstreamEntity = "";

        // The decision table matches getUpstreamEntity, but it maps to release entities, which are
        // used as the source side of the BOTP link.
        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(releaseBill.getLong("finorginfo"), "bd_finorginfo");
        if (EmptyUtil.isEmpty(finOrgInfo)) {
            return upstreamEntity;
        }

        DynamicObject finorgType = finOrgInfo.getDynamicObject("finorgtype");
        if (EmptyUtil.isEmpty(finorgType)) {
            return upstreamEntity;
        }

        boolean isSettleCenter = FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finorgType.getString("type"));
        if (isSettleCenter) {
            String investType = releaseBill.getString("investtype");
            if (InvestTypeEnum.isNotice(investType)) {
                upstreamEntity = "ifm_notice_release";
            } else {
                upstreamEntity = "ifm_release";
            }
        } else {
            String investType = releaseBill.getString("investtype");
            if (InvestTypeEnum.isNotice(investType)) {
                upstreamEntity = "cim_noticerelease";
            } else {
                upstreamEntity = "cim_release";
            }
        }

        return upstreamEntity;
    }

    /**
     * Links the release bill to its generated revenue bill in BOTP. It returns without linking if
     * the entity cannot be resolved or no revenue bill is found.
     */
    private void bindBotpRelation(DynamicObject release) {
        // 将botp关联关系进行保存
        long releaseId = release.getLong("id");
        //提取本次生成的收益id
        QFilter qFilter = new QFilter("srcreleaseid", "=", releaseId);
        qFilter.and(new QFilter("revenuesort", "=", "redeem_revenue"));
        String upstreamEntity = getReleaseUpstreamEntity(release);
        if (EmptyUtil.isEmpty(upstreamEntity)) {
            return;
        }
        // The lookup uses the revenue entity that matches the release's org type.
        String revenueEntity = upstreamEntity.startsWith("cim_") ? "cim_dptrevenue" : "ifm_dptrevenue";
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(revenueEntity, new QFilter[]{qFilter}, "", -1);
        if (EmptyUtil.isEmpty(revenueIds)) {
            return;
        }
        // Only the first matching revenue id is linked. The cast relies on primary keys coming
        // back as Long.
        TmcBotpHelper.saveRelation(upstreamEntity, releaseId, revenueEntity, (Long) revenueIds.get(0));
    }

    /**
     * Returns the ids of finance orgs whose org type is a clearing house.
     */
    private List<Object> getClearHouseIds() {
        QFilter qFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        return QueryServiceHelper.queryPrimaryKeys("bd_finorginfo", new QFilter[]{qFilter}, "", -1);
    }

}
