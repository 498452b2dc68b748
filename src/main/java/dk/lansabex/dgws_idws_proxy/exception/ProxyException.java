package dk.lansabex.dgws_idws_proxy.exception;

/**
 * Checked exception for failures in the proxy itself; a warning-only one is logged as a warning
 * rather than an error.
 */
public class ProxyException extends Exception {
    private final boolean warningOnly;

    public ProxyException(String message) {
        this(message, false);
    }

    public ProxyException(String message, Throwable cause) {
        this(message, false, cause);
    }

    public ProxyException(String message, boolean warningOnly) {
        super(message);
        this.warningOnly = warningOnly;
    }

    public ProxyException(String message, boolean warningOnly, Throwable cause) {
        super(message, cause);
        this.warningOnly = warningOnly;
    }

    public boolean isWarningOnly() {
        return warningOnly;
    }
}
