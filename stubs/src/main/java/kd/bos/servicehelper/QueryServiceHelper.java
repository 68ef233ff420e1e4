/*
 * Stand-in for the host platform's API, no part of the product: read-only queries on the
 * stand-in's store, as a DataSet, as plain rows named by the select list's aliases, or as primary
 * keys.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return new DataSet(Store.aliases(selectFields), Store.query(entityName, selectFields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> aliases = Store.aliases(selectFields);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : Store.query(entityName, selectFields, filters, orderBy, -1)) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(aliases.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return Store.query(entityName, "id", filters, orderBy, -1).stream().map(values -> values[0]).distinct()
                .limit(top > 0 ? top : Long.MAX_VALUE).collect(Collectors.toList());
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.query(entityName, "id", filters, null, 1).isEmpty();
    }
}
