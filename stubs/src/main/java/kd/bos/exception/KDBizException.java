/*
 * Stand-in for the host platform's API, no part of the product: the exception for business rule
 * failures, whose message is shown to the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
