/*
 * Stand-in for SOSI Seal's ClasspathCredentialVault (the client library of the SOSI sign-in service,
 * which no reachable registry serves): a vault loaded from a keystore on the class path.
 */
package dk.sosi.seal.vault;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

public class ClasspathCredentialVault implements CredentialVault {
    private final KeyStore keyStore;

    public ClasspathCredentialVault(Properties properties, String keystoreName, String password) {
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(keystoreName)) {
            if (stream == null) {
                throw new IllegalStateException("Keystore " + keystoreName + " not found on the class path");
            }
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(stream, password.toCharArray());
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Keystore " + keystoreName + " could not be loaded", e);
        }
    }
}
