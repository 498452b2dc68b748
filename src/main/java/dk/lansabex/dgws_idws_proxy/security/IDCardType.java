package dk.lansabex.dgws_idws_proxy.security;

/**
 * Enum used to capture Identity card type - either SYSTEM or USER
 */
public enum IDCardType {
    /**
     * Values are serialized by name through Gson, so renaming a constant breaks existing header
     * payloads.
     */
    SYSTEM,
    USER
}
