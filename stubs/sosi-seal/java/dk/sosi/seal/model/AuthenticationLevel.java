/*
 * Stand-in for SOSI Seal's AuthenticationLevel, the card's sosi:AuthenticationLevel (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.model;

public class AuthenticationLevel {
    private final int level;

    public AuthenticationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return String.valueOf(level);
    }
}
