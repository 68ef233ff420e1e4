/*
 * Stand-in for the host platform's API, no part of the product: the host's logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable error);
}
