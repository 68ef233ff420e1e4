/*
 * Investment types of an investment variety (investtype): notice, fixed, structured and large
 * deposits.
 */
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    notice("notice"),
    fixed("fixed"),
    structure("structure"),
    huge("huge");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Whether the investment type is a notice deposit.
     */
    public static boolean isNotice(String value) {
        return notice.getValue().equals(value);
    }
}
