/*
 * Bill statuses as stored in billstatus: saved "A", audited "C".
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
