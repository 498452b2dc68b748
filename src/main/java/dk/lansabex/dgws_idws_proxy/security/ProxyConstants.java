package dk.lansabex.dgws_idws_proxy.security;

/**
 * Constants used for ProxyData and its json representation
 */
public class ProxyConstants {
    /**
     * Header that carries the json form of ProxyData between components.
     */
    public static final String PROXY_DATA_HEADER_NAME = "X-Proxy-Data";
}
