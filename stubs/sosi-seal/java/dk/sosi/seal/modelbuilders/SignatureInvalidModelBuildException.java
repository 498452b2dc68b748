/*
 * Stand-in for SOSI Seal's SignatureInvalidModelBuildException, thrown when the ID card's signature is missing or does not verify (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.modelbuilders;

public class SignatureInvalidModelBuildException extends ModelBuildException {
    private final String messageID;

    public SignatureInvalidModelBuildException(String message, String messageID) {
        super(message);
        this.messageID = messageID;
    }

    /**
     * The request's medcom MessageID.
     */
    public String getMessageID() {
        return messageID;
    }
}
