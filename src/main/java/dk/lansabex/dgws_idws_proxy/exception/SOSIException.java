package dk.lansabex.dgws_idws_proxy.exception;

/**
 * Checked exception for failures in DGWS handling; the MedCom fault code, when given, becomes the
 * detail of the SOAP fault.
 */
public class SOSIException extends Exception {
    private final String medcomFaultCode;

    public SOSIException(String message) {
        this(message, (String) null);
    }

    public SOSIException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public SOSIException(String message, String medcomFaultCode) {
        super(message);
        this.medcomFaultCode = medcomFaultCode;
    }

    public SOSIException(String message, String medcomFaultCode, Throwable cause) {
        super(message, cause);
        this.medcomFaultCode = medcomFaultCode;
    }

    public String getMedcomFaultCode() {
        return medcomFaultCode;
    }
}
