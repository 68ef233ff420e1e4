/*
 * Stand-in for the host platform's API, no part of the product: hands out loggers that write to
 * standard error, each line tagged with its level and class.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[INFO] " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("[ERROR] " + owner.getSimpleName() + ": " + message);
            }
        };
    }
}
