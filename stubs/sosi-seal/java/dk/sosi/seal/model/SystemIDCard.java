/*
 * Stand-in for SOSI Seal's SystemIDCard, an ID card of sosi:IDCardType system (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;
import java.util.Date;

public class SystemIDCard extends IDCard {
    private final SystemInfo systemInfo;

    public SystemIDCard(String idCardID, String issuer, Date createdDate, Date expiryDate,
            AuthenticationLevel authenticationLevel, X509Certificate signedByCertificate, SystemInfo systemInfo) {
        super(idCardID, issuer, createdDate, expiryDate, authenticationLevel, signedByCertificate);
        this.systemInfo = systemInfo;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }
}
