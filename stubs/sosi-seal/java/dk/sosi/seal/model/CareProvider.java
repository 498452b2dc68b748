/*
 * Stand-in for SOSI Seal's CareProvider, from the card's medcom:CareProviderID and medcom:CareProviderName (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

public class CareProvider {
    private final String type;
    private final String id;
    private final String orgName;

    /**
     * @param type the NameFormat of the CareProviderID, e.g. medcom:cvrnumber
     */
    public CareProvider(String type, String id, String orgName) {
        this.type = type;
        this.id = id;
        this.orgName = orgName;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getOrgName() {
        return orgName;
    }
}
