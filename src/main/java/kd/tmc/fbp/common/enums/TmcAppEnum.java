/*
 * Treasury apps by their app id, as used to read app parameters.
 */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    GM("gm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
