/*
 * Stand-in for SOSI Seal's CredentialVault (the client library of the SOSI sign-in service, which no
 * reachable registry serves): the holder of a system's own credentials, of which the proxy uses none.
 */
package dk.sosi.seal.vault;

public interface CredentialVault {
}
