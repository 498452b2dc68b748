/*
 * Stand-in for SOSI Seal's UserInfo, the card's UserLog statement (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

public class UserInfo {
    private final String cpr;
    private final String givenName;
    private final String surName;
    private final String email;
    private final String role;
    private final String authorizationCode;
    private final String occupation;

    public UserInfo(String cpr, String givenName, String surName, String email, String role,
            String authorizationCode, String occupation) {
        this.cpr = cpr;
        this.givenName = givenName;
        this.surName = surName;
        this.email = email;
        this.role = role;
        this.authorizationCode = authorizationCode;
        this.occupation = occupation;
    }

    public String getCPR() {
        return cpr;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurName() {
        return surName;
    }

    public String getEmail() {
        return email;
    }

    public String getRole() {
        return role;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getOccupation() {
        return occupation;
    }
}
