/*
 * Stand-in for the host platform's API, no part of the product: the host's base runtime exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
