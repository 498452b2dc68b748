/*
 * Stand-in for SOSI Seal's IDCard, read from a DGWS request's saml:Assertion (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;
import java.util.Date;

public abstract class IDCard {
    private final String idCardID;
    private final String issuer;
    private final Date createdDate;
    private final Date expiryDate;
    private final AuthenticationLevel authenticationLevel;
    private final X509Certificate signedByCertificate;

    protected IDCard(String idCardID, String issuer, Date createdDate, Date expiryDate,
            AuthenticationLevel authenticationLevel, X509Certificate signedByCertificate) {
        this.idCardID = idCardID;
        this.issuer = issuer;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.authenticationLevel = authenticationLevel;
        this.signedByCertificate = signedByCertificate;
    }

    public String getIDCardID() {
        return idCardID;
    }

    public String getIssuer() {
        return issuer;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * True when now lies between the card's NotBefore and NotOnOrAfter.
     */
    public boolean isValidInTime() {
        Date now = new Date();
        return createdDate != null && expiryDate != null && !now.before(createdDate) && now.before(expiryDate);
    }

    public AuthenticationLevel getAuthenticationLevel() {
        return authenticationLevel;
    }

    public X509Certificate getSignedByCertificate() {
        return signedByCertificate;
    }
}
