/*
 * Stand-in for the host platform's API, no part of the product: calls a service of another app.
 * The stand-in records the call; a service that the runner's input does not list fails.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.exception.KDException;
import kd.bos.host.Store;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service;
        boolean found = Store.SERVICES.contains(name);
        Store.RECORD.add("dispatch " + name + "." + method + Arrays.toString(args) + (found ? " ok" : " failed"));
        if (!found) {
            throw new KDException("service " + name + " is not available");
        }
        return null;
    }
}
