/*
 * Checked exception for IDWS failures, carrying a message and optionally the underlying cause.
 */
package dk.lansabex.dgws_idws_proxy.exception;

public class IDWSException extends Exception {
    public IDWSException(String message) {
        super(message);
    }

    public IDWSException(String message, Throwable cause) {
        super(message, cause);
    }
}
