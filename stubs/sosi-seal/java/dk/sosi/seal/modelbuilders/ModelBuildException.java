/*
 * Stand-in for SOSI Seal's ModelBuildException, thrown when a request can't be read into a model (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls.
 */
package dk.sosi.seal.modelbuilders;

public class ModelBuildException extends RuntimeException {
    public ModelBuildException(String message) {
        super(message);
    }
}
