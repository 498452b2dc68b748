/*
 * Stand-in for OIOSAML trust's SigningPolicy (the OIOSAML web-service library, which no reachable
 * registry serves), holding only what the proxy calls: whether the parts of an envelope are signed.
 */
package dk.itst.oiosaml.trust;

public class SigningPolicy {
    private final boolean sign;

    public SigningPolicy(boolean sign) {
        this.sign = sign;
    }

    boolean isSign() {
        return sign;
    }
}
