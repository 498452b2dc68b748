/*
 * Stand-in for SOSI Seal's SOSIFederation (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls. It accepts an STS certificate that
 * is within its validity and was signed by the federation's CA certificate. The production
 * federation's CA can't be had here, so this federation accepts no certificate.
 */
package dk.sosi.seal.pki;

import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSIFederation {
    private final X509Certificate caCertificate;

    public SOSIFederation(Properties properties) {
        this(properties, null);
    }

    protected SOSIFederation(Properties properties, X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    public boolean isValidSTSCertificate(X509Certificate certificate) {
        if (caCertificate == null || certificate == null) {
            return false;
        }
        try {
            certificate.checkValidity();
            certificate.verify(caCertificate.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
