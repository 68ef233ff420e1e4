/*
 * Property values of fee bills (cfm_feebill).
 */
package kd.tmc.fbp.common.property;

import java.util.Arrays;
import java.util.List;

public class FeeDetailBillProp {

    /**
     * The source statuses (saved, submitted, audited) of the entries whose amounts count against
     * a fee bill; an entry with an empty status is linked but not yet counted.
     */
    public static final List<String> ENTRY_SRCSTATUS_VALUE = Arrays.asList("A", "B", "C");
}
