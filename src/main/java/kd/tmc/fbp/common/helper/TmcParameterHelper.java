/*
 * Reads treasury app parameters.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {

    /**
     * The app's yes/no parameter for the org, false when it is not set.
     */
    public static boolean getAppBoolParameter(String appId, Long orgId, String key) {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter(appId, orgId, key)));
    }
}
