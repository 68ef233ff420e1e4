/*
 * Stand-in for the host platform's API, no part of the product: an app's parameters per org, read
 * from the runner's input.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.host.Store;

public class SystemParamServiceHelper {

    /**
     * The parameter's value, or null when it is not set for that org.
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        return Store.PARAMETERS.get(appId + "/" + orgId + "/" + key);
    }
}
