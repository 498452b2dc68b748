/*
 * Stand-in for SOSI Seal's Request, a deserialized DGWS request (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

import java.util.Date;

public class Request {
    private final IDCard idCard;
    private final String messageID;
    private final Date creationDate;
    private final String dgwsVersion;

    public Request(IDCard idCard, String messageID, Date creationDate, String dgwsVersion) {
        this.idCard = idCard;
        this.messageID = messageID;
        this.creationDate = creationDate;
        this.dgwsVersion = dgwsVersion;
    }

    public IDCard getIDCard() {
        return idCard;
    }

    public String getMessageID() {
        return messageID;
    }

    /**
     * The request's wsu:Timestamp/wsu:Created.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * The card's sosi:IDCardVersion.
     */
    public String getDGWSVersion() {
        return dgwsVersion;
    }
}
