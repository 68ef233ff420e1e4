/*
 * Stand-in for the host platform's API, no part of the product: the type of a bill or base data
 * entity, which also names the property that holds its main organisation.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String mainOrg;

    public MainEntityType(String name, String mainOrg) {
        super(name);
        this.mainOrg = mainOrg;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
