/*
 * Stand-in for the host platform's API, no part of the product: the host's resource lookup. The
 * stand-in has one language, so it returns the given text, formatted with the arguments when any
 * are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return loadKDString(text, key, project, args);
    }
}
