/*
 * Stand-in for the host platform's API, no part of the product: looks up an entity's metadata in
 * the stand-in's store.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
