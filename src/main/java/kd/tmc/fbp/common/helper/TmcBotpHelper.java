/*
 * Reads and writes the links between source bills and the bills made from them (the host's link
 * tracker).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class TmcBotpHelper {

    /**
     * One message for each bill that has direct target bills, naming their bill numbers. Only the
     * target entities in includeTargets count when it is given, those in excludeTargets never, and
     * for a target entity with a filter in filterMap only the target bills that match it.
     */
    public static Map<Long, String> getDirtTargetBillMsgMap(String entityName, List<Long> billIds,
            Set<String> excludeTargets, Set<String> includeTargets, Map<String, QFilter> filterMap) {
        Map<Long, String> msgMap = new HashMap<>(billIds.size());
        Map<Long, Map<String, List<Long>>> targets = BFTrackerServiceHelper.findDirtTargetBills(entityName,
                billIds.toArray(new Long[0]));
        targets.forEach((billId, targetsByEntity) -> {
            List<String> billNos = new ArrayList<>();
            targetsByEntity.forEach((targetEntity, targetIds) -> {
                if (includeTargets != null && !includeTargets.contains(targetEntity)
                        || excludeTargets != null && excludeTargets.contains(targetEntity)) {
                    return;
                }
                QFilter filter = new QFilter("id", "in", targetIds);
                if (filterMap != null && filterMap.containsKey(targetEntity)) {
                    filter.and(filterMap.get(targetEntity));
                }
                QueryServiceHelper.query(targetEntity, "billno", filter.toArray()).forEach(t -> billNos.add(t.getString("billno")));
            });
            if (!billNos.isEmpty()) {
                msgMap.put(billId, ResManager.loadKDString("存在下游单据“%s”，请先处理下游单据。", "TmcBotpHelper_0",
                        "tmc-fbp-common", String.join("、", billNos)));
            }
        });
        return msgMap;
    }

    public static void saveRelation(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        BFTrackerServiceHelper.saveRelation(srcEntity, srcId, targetEntity, targetId);
    }
}
