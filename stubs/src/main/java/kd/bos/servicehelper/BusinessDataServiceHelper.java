/*
 * Stand-in for the host platform's API, no part of the product: loads whole rows of an entity from
 * the stand-in's store, with their references and entries.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * The rows that pass the filters; every property is loaded, whatever the select list names.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1).toArray(), Store.type(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> Store.find(type.getName(), pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }
}
