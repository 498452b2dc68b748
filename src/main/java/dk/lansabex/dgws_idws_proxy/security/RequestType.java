package dk.lansabex.dgws_idws_proxy.security;

/**
 * Enum defining the request types usedd by the Proxy
 * <p>
 * AUTO_DGWS_IDWS - request type defining a situation, when a request(that could be either DGWS or IDWS) is being auto-converted
 * from IDWS to DGWS
 * SOAP - request type defining non-DGWS/IDWS but still SOAP request
 * OTHER - request type used when request belongs to unclassified group.
 */
public enum RequestType {
    /**
     * Names are stored as text in the proxy data json, so renaming or removing one breaks
     * deserializing older headers.
     */
    DGWS,
    IDWS,
    AUTO_DGWS_IDWS,
    SOAP,
    OTHER
}
