/*
 * Stand-in for SOSI Seal's SystemInfo, the card's SystemLog statement (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

public class SystemInfo {
    private final String itSystemName;
    private final CareProvider careProvider;

    public SystemInfo(String itSystemName, CareProvider careProvider) {
        this.itSystemName = itSystemName;
        this.careProvider = careProvider;
    }

    public String getITSystemName() {
        return itSystemName;
    }

    public CareProvider getCareProvider() {
        return careProvider;
    }
}
