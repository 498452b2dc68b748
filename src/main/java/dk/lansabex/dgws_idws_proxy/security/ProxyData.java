/*
 * Holds details gathered about one proxied request: its type, message identifiers, SOAP action,
 * identity card data, the person and the care provider. The object is a mutable holder that code
 * fills field by field through setters after construction. ProxyUtil turns it into JSON and back
 * with Gson, which reads and writes these fields directly, so each field name becomes a JSON key.
 * The request id, timestamp and type have no setters; in code they are fixed once the constructor
 * has run.
 */
package dk.lansabex.dgws_idws_proxy.security;

import java.time.Instant;
import java.util.UUID;

/**
 * Class which stores information extracted from the request.
 * <p>
 * The object is serialized to and from json, and by serialized, they are stores in a header with
 * {@link ProxyConstants#PROXY_DATA_HEADER_NAME} used as header name
 */
public class ProxyData {

    /**
     * A random UUID string made once per constructed instance, so two objects built in the same
     * instant still get distinct ids.
     */
    private String requestId;
    /**
     * Taken from the system clock at construction, so it records when the object was created, not
     * when any setter ran.
     */
    private Instant requestTimestamp;
    /**
     * Set only by the constructor; a null argument is stored as is.
     */
    private RequestType requestType;
    private String messageId;
    private String flowId;
    private String soapAction;
    /**
     * Either SYSTEM or USER; it stays null until setIdCardType is called.
     */
    private IDCardType idCardType;
    private String idCardID;
    private String idCardIssuer;
    private String idCardVersion;
    private String authenticationLevel;
    /**
     * This and each field below start as null and change only through their setters. Gson by
     * default leaves null fields out of its JSON output, so a value that was never set produces no
     * key at all.
     */
    private String cprnr;
    private String givenName;
    private String surName;
    private String emailAddress;
    private String role;
    private String authorizationCode;
    private String occupation;
    private String itSystemName;
    private String careProviderID;
    private String careProviderName;
    private String careProviderType;

    /**
     * Only the request type comes from the caller; the id and timestamp are generated here, so
     * each new instance starts out unique.
     */
    public ProxyData(RequestType requestType) {
        this.requestType = requestType;
        requestId = UUID.randomUUID().toString();
        requestTimestamp = Instant.now();
    }

    /**
     * Returns the id made in the constructor, or the one read from JSON when the object came from
     * ProxyUtil.deserialize.
     */
    public String getRequestId() {
        return requestId;
    }

    public Instant getRequestTimestamp() { return requestTimestamp; }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFlowId() { return flowId; }

    public void setFlowId(String flowId) { this.flowId = flowId; }

    public String getSoapAction() { return soapAction;    }

    public void setSoapAction(String soapAction) {    this.soapAction = soapAction;       }

    public IDCardType getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(IDCardType idCardType) { this.idCardType = idCardType; }

    public String getIdCardID() { return idCardID; }

    public void setIdCardID(String idCardID) { this.idCardID = idCardID; }

    public String getIdCardIssuer() {
        return idCardIssuer;
    }

    public void setIdCardIssuer(String idCardIssuer) { this.idCardIssuer = idCardIssuer; }

    public String getIdCardVersion() {
        return idCardVersion; }

    public void setIdCardVersion(String idCardVersion) { this.idCardVersion = idCardVersion; }

    public String getAuthenticationLevel() { return authenticationLevel; }

    public void setAuthenticationLevel(String authenticationLevel) { this.authenticationLevel = authenticationLevel; }

    public String getCprnr() { return cprnr; }

    public void setCprnr(String cprnr) { this.cprnr = cprnr; }

    public String getGivenName() { return givenName; }

    public void setGivenName(String givenName) { this.givenName = givenName; }

    public String getSurName() { return surName; }

    public void setSurName(String surName) { this.surName = surName; }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) { this.authorizationCode = authorizationCode; }

    public String getOccupation() { return occupation; }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getItSystemName() { return itSystemName; }

    public void setItSystemName(String itSystemName) {
        this.itSystemName = itSystemName;
    }

    public String getCareProviderID() {
        return careProviderID;
    }

    public void setCareProviderID(String careProviderID) {
        this.careProviderID = careProviderID;
    }

    public String getCareProviderName() { return careProviderName; }

    public void setCareProviderName(String careProviderName) {
        this.careProviderName = careProviderName;
    }

    public String getCareProviderType() {
        return careProviderType;
    }

    public void setCareProviderType(String careProviderType) { this.careProviderType = careProviderType; }
}
