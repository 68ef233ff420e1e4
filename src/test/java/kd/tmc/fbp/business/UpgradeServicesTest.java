/*
 * Runs the data-upgrade services through syncData, as the host does, and reads their results and
 * what the host did for them. The revenue push is played by a hook that makes the revenue bill the
 * host's push would make, so that the link and the audit of the new bill show.
 */
package kd.tmc.fbp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Each run prints a header ending in the success count, a result line, then one host line per
 * operation, link or dispatch, in call order.
 */
class UpgradeServicesTest {

    /**
     * Run section shared by both history tests, which differ only in the data they give the
     * service.
     */
    private static final String HISTORY = "{plugin: 'kd.tmc.fbp.business.opservice.init.HistoryDepositCreateRevenueService'}";

    /**
     * The hook is static, so clearing it after each test keeps one test's push behaviour out of
     * the next.
     */
    @AfterEach
    void removeHook() {
        OperationServiceHelper.hook = null;
    }

    /**
     * Keeps the text from ", success count" on, dropping the begin and end times before it;
     * without that marker indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    private static String withoutTimes(String out) {
        return out.substring(out.indexOf(", success count"));
    }

    @Test
    void releasesAndRedepositsGetTheirRevenueBills() throws Exception {
        // Only push2revenue does anything here; audit and other keys pass through the hook with no
        // side effect.
        OperationServiceHelper.hook = (operateKey, entity, ids, option) -> {
            if ("push2revenue".equals(operateKey)) {
                // Entities starting with cim_ (cim_deposit, cim_noticedeposit) feed
                // cim_dptrevenue; any other, such as ifm_deposit or ifm_notice_deposit, feeds
                // ifm_dptrevenue.
                String revenueEntity = entity.startsWith("cim_") ? "cim_dptrevenue" : "ifm_dptrevenue";
                // fromRelease makes a redeem revenue bill; any other value, such as fromRedeposit,
                // makes a redeposit one.
                boolean release = "fromRelease".equals(option.getVariableValue("const_operate_var", ""));
                DynamicObject revenue = new DynamicObject(Store.type(revenueEntity));
                // Ids run from 2000 plus the rows already in that revenue entity: in the expected
                // output the new cim_dptrevenue bills are 2002, 2003, 2004 and the first
                // ifm_dptrevenue bill is 2000.
                revenue.set("id", 2000L + Store.rows(revenueEntity).size());
                // Redeposit pushes pass no srcreleaseid, so the default "0" gives their revenue
                // bills 0.
                revenue.set("srcreleaseid", Long.valueOf(option.getVariableValue("srcreleaseid", "0")));
                revenue.set("revenuesort", release ? "redeem_revenue" : "redeposit_revenue");
                // The deposit's billno goes into loanbillno; the second history test pairs deposit
                // D-2 (srcdepositno D-1) with a redeposit revenue bill whose loanbillno is D-1.
                revenue.set("loanbillno", Store.find(entity, ids[0]).getString("billno"));
                // Adding the row lets the service find the new bill by id, which the link and
                // audit lines in the expected output refer to.
                Store.rows(revenueEntity).add(revenue);
            }
        };
        // R-004 and D-512 have their revenue bills; R-005's financial org is missing; R-006's
        // deposit and D-513's notice deposit are not there; R-007 is saved and R-008 has no
        // trade channel. Offline releases and online ones with bank status TS are audited, as
        // are audited redeposits.
        assertEquals(", success count 0\nresult: 解活单部分单号“R-005”生成收益单失败，疑是脏数据，请检查。"
                + "解活单部分单号“R-006”生成收益单失败：“cim_deposit has no bill 999”。解活单部分成功补充生成收益单共3笔。"
                + "续存单部分续存单号“D-513”生成收益单失败：“ifm_notice_deposit has no bill 503”。续存单部分成功补充生成收益单共2笔。\n"
                + "host: operate push2revenue cim_deposit [501] {const_operate_var=fromRelease, srcreleaseid=3, revenuesort=redeem_revenue, bizdate=2026-03-03, ishistorybuild=1} ok\n"
                + "host: link cim_release 3 -> cim_dptrevenue 2002\n"
                + "host: operate push2revenue cim_noticedeposit [601] {const_operate_var=fromRelease, srcreleaseid=1, revenuesort=redeem_revenue, bizdate=2026-03-01, ishistorybuild=1} ok\n"
                + "host: link cim_noticerelease 1 -> cim_dptrevenue 2003\n"
                + "host: operate audit cim_dptrevenue [2003] {fromReleaseAudit=true} ok\n"
                + "host: operate push2revenue ifm_deposit [701] {const_operate_var=fromRelease, srcreleaseid=2, revenuesort=redeem_revenue, bizdate=2026-03-02, ishistorybuild=1} ok\n"
                + "host: link ifm_release 2 -> ifm_dptrevenue 2000\n"
                + "host: operate audit ifm_dptrevenue [2000] {fromReleaseAudit=true} ok\n"
                + "host: operate push2revenue cim_deposit [999] {const_operate_var=fromRelease, srcreleaseid=6, revenuesort=redeem_revenue, bizdate=2026-03-06, ishistorybuild=1} failed\n"
                + "host: operate push2revenue cim_deposit [501] {const_operate_var=fromRedeposit, bizdate=2026-05-01, expireredeposit=1, actpreinstamt=12.50, ishistorybuild=1} ok\n"
                + "host: operate audit cim_dptrevenue [2004] {const_operate_var=fromRedeposit} ok\n"
                + "host: operate push2revenue ifm_notice_deposit [503] {const_operate_var=fromRedeposit, bizdate=2026-05-03, expireredeposit=0, actpreinstamt=1.25, ishistorybuild=1} failed\n"
                + "host: operate push2revenue cim_deposit [503] {const_operate_var=fromRedeposit, bizdate=2026-05-04, expireredeposit=0, actpreinstamt=2.00, ishistorybuild=1} ok\n",
                withoutTimes(HostRun.run("examples/history-deposit.json", HISTORY)));
    }

    /**
     * No candidate rows give "no upgrade needed" for both parts; candidates that all have their
     * revenue bills give "all upgraded"; both report success count 0 and no host lines.
     */
    @Test
    void historyWithNothingLeftToUpgradeSaysSo() throws Exception {
        assertEquals(", success count 0\nresult: 解活单部分历史数据无需升级。续存单部分历史数据无需升级。\n",
                withoutTimes(HostRunner.run("{run: " + HISTORY + "}")));
        // R-1 and R-2 are matched by srcreleaseid 1 and 2, in cim_dptrevenue and ifm_dptrevenue,
        // and D-2 by loanbillno D-1.
        assertEquals(", success count 0\nresult: 解活单部分历史数据已全部升级。续存单部分历史数据已全部升级。\n", withoutTimes(HostRunner.run(
                "{entities: {cim_release: {rows: [{id: 1, billno: 'R-1', billstatus: 'C', isrevenue: true, finbillno: 5, tradechannel: 'offline',"
                + " investvarieties: {ref: 'cim_investvarieties', id: 2}, finorginfo: {ref: 'bd_finorginfo', id: 20}},"
                + " {id: 2, billno: 'R-2', billstatus: 'C', isrevenue: true, finbillno: 6, tradechannel: 'offline', redeemdate: '2026-03-02',"
                + " investvarieties: {ref: 'cim_investvarieties', id: 2}, finorginfo: {ref: 'bd_finorginfo', id: 10}}]},"
                + " cim_deposit: {rows: [{id: 2, billno: 'D-2', billstatus: 'C', isredepositgenerate: true, srcdepositno: 'D-1',"
                + " investvarieties: {ref: 'cim_investvarieties', id: 2}, finorginfo: {ref: 'bd_finorginfo', id: 20}}]},"
                + " cim_dptrevenue: {rows: [{id: 3, srcreleaseid: 1, revenuesort: 'redeem_revenue', loanbillno: 'D-1'},"
                + " {id: 4, srcreleaseid: 0, revenuesort: 'redeposit_revenue', loanbillno: 'D-1'}]},"
                + " ifm_dptrevenue: {rows: [{id: 5, srcreleaseid: 2, revenuesort: 'redeem_revenue'}]}}, run: " + HISTORY + "}")));
    }

    /**
     * Runs a forwarding upgrade service twice: registered, it reports one success and a null
     * result; unregistered, it reports count 0 and the host's "not available" message.
     */
    private static void checkDispatch(String service, String name) throws Exception {
        // The string also closes the outer JSON object, so callers add only the opening brace and
        // an optional services list.
        String run = "run: {plugin: 'kd.tmc.fbp.business.opservice.init." + service + "'}}";
        // The dispatch line shows beforeExecuteSqlWithResult called with four empty arguments.
        assertTrue(HostRunner.run("{services: ['" + name + "'], " + run).endsWith(", success count 1\nresult: null\n"
                + "host: dispatch " + name + ".beforeExecuteSqlWithResult[, , , ] ok\n"));
        assertTrue(HostRunner.run("{" + run).endsWith(", success count 0\nresult: service " + name + " is not available\n"
                + "host: dispatch " + name + ".beforeExecuteSqlWithResult[, , , ] failed\n"));
    }

    @Test
    void leaseInfoUpgradeDispatchesToTheLeaseApp() throws Exception {
        // Forwards to the tmc/fl service name.
        checkDispatch("LeaseInfoUpgradeService", "tmc/fl/LeaseInfoUpgradeService");
    }

    @Test
    void pledgeRealRightUpgradeDispatchesToTheGuaranteeApp() throws Exception {
        // Forwards to the tmc/gm service name.
        checkDispatch("PledgeRealRightUpgradeService", "tmc/gm/PledgeRealRightUpgradeService");
    }
}
