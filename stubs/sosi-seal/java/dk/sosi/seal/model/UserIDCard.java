/*
 * Stand-in for SOSI Seal's UserIDCard, an ID card of sosi:IDCardType user: a system card with the user's data (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;
import java.util.Date;

public class UserIDCard extends SystemIDCard {
    private final UserInfo userInfo;

    public UserIDCard(String idCardID, String issuer, Date createdDate, Date expiryDate,
            AuthenticationLevel authenticationLevel, X509Certificate signedByCertificate, SystemInfo systemInfo,
            UserInfo userInfo) {
        super(idCardID, issuer, createdDate, expiryDate, authenticationLevel, signedByCertificate, systemInfo);
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
