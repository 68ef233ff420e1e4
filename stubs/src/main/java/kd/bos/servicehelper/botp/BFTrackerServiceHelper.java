/*
 * Stand-in for the host platform's API, no part of the product: the tracker of links between
 * source bills and the bills made from them, read from and written to the stand-in's store.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class BFTrackerServiceHelper {

    /**
     * The direct target bills of each source bill that has any: source id, then target entity,
     * then target ids.
     */
    public static Map<Long, Map<String, List<Long>>> findDirtTargetBills(String entityName, Long[] billIds) {
        Map<Long, Map<String, List<Long>>> targets = new LinkedHashMap<>();
        List<Long> ids = Arrays.asList(billIds);
        for (Object[] link : Store.LINKS) {
            if (link[0].equals(entityName) && ids.contains(link[1])) {
                targets.computeIfAbsent((Long) link[1], id -> new LinkedHashMap<>())
                        .computeIfAbsent((String) link[2], e -> new ArrayList<>()).add((Long) link[3]);
            }
        }
        return targets;
    }

    public static void saveRelation(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        Store.LINKS.add(new Object[]{sourceEntity, sourceId, targetEntity, targetId});
        Store.RECORD.add("link " + sourceEntity + " " + sourceId + " -> " + targetEntity + " " + targetId);
    }
}
