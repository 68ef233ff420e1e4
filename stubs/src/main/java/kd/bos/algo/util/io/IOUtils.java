/*
 * Stand-in for the host platform's API, no part of the product: closes a resource and ignores what
 * the close throws.
 */
package kd.bos.algo.util.io;

public class IOUtils {

    public static void closeQuietly(AutoCloseable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception ignored) {
            // nothing to do: the resource is given up either way
        }
    }
}
