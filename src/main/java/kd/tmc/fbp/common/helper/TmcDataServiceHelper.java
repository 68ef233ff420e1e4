/*
 * Reads bill and base data through the host's data services.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each method hands its arguments unchanged to one host service call and returns that call's
 * result.
 */
public class TmcDataServiceHelper {

    /**
     * Loads the bills matching every filter, each holding the comma-separated selectProperties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /**
     * Loads one bill by primary key through the host's cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    /**
     * True when at least one row of the entity matches all filters; no objects are loaded.
     */
    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }
}
