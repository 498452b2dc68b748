/*
 * Stand-in for SOSI Seal's SOSITestFederation (the client library of the SOSI sign-in service, which
 * no reachable registry serves), holding only what the proxy calls. Its CA is the test CA shipped
 * with this stand-in as the class path resource testfederation/ca.pem.
 */
package dk.sosi.seal.pki;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSITestFederation extends SOSIFederation {

    public SOSITestFederation(Properties properties) {
        super(properties, loadCACertificate());
    }

    private static X509Certificate loadCACertificate() {
        try (InputStream stream = SOSITestFederation.class.getClassLoader().getResourceAsStream("testfederation/ca.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(stream);
        } catch (Exception e) {
            throw new IllegalStateException("The test federation's CA certificate could not be loaded", e);
        }
    }
}
