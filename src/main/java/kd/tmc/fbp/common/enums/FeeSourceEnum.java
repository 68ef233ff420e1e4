/*
 * Where a fee bill came from; LINKGEN marks a fee bill made by linking to business bills.
 */
package kd.tmc.fbp.common.enums;

public enum FeeSourceEnum {
    LINKGEN("linkgen");

    private final String value;

    FeeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
