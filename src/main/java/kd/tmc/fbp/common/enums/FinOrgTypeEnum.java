/*
 * Financial organisation types (the type of bd_finorginfo's finorgtype) that the code tells apart.
 */
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    CLEARINGHOUSE("clearinghouse");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
