/*
 * Stand-in for SOSI Seal's SignatureUtil (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

import java.util.Properties;

public class SignatureUtil {

    /**
     * The JDK's own XML signature provider does the work here, so there is nothing to set up; the
     * properties handed to the factory and the federations are empty.
     */
    public static Properties setupCryptoProviderForJVM() {
        return new Properties();
    }
}
