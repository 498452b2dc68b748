/*
 * Stand-in for SOSI Seal's EmptyCredentialVault (the client library of the SOSI sign-in service,
 * which no reachable registry serves): a vault holding no credentials.
 */
package dk.sosi.seal.vault;

public class EmptyCredentialVault implements CredentialVault {
}
