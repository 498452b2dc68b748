/*
 * Stand-in for SOSI Seal's ClasspathCredentialVault (the client library of the SOSI sign-in service,
 * which no reachable registry serves): a vault loaded from a keystore on the class path.
 */
package dk.sosi.seal.vault;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

public class ClasspathCredentialVault implements CredentialVault {

    public ClasspathCredentialVault(Properties properties, String keystoreName, String password) {
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(keystoreName)) {
            if (stream == null) {
                throw new FileNotFoundException(keystoreName);
            }
            KeyStore.getInstance(KeyStore.getDefaultType()).load(stream, password.toCharArray());
        } catch (Exception e) {
            throw new IllegalStateException("Keystore " + keystoreName + " could not be loaded from the class path", e);
        }
    }
}
