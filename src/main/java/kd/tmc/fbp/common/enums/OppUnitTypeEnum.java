/*
 * Counterparty types of a fee entry. Supplier and customer carry the name of the entity that holds
 * their records; other counterparties are free text.
 */
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    OTHER("other"),
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
