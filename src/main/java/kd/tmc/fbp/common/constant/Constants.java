/*
 * Shared constant values.
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    /**
     * Exactly 100 with scale 0; one shared instance, since BigDecimal is immutable.
     */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
