/*
 * Signs an outgoing SOAP envelope with a key taken from a key store and returns the DOM document
 * that holds the signed envelope. signResponse wraps the envelope in an OIOSoapEnvelope under the
 * given signing policy and asks getCredential for the signing credential. getCredential builds a
 * new credential adapter for the configured alias on every call, but the key store behind it is
 * loaded only once from the configured resource, type and password and then kept in a field. Any
 * failure while loading the credential or signing reaches the caller as an IDWSException that
 * keeps the original cause.
 */
package dk.lansabex.dgws_idws_proxy.security;

import dk.itst.oiosaml.trust.OIOSoapEnvelope;
import dk.itst.oiosaml.trust.SigningPolicy;
import dk.lansabex.dgws_idws_proxy.exception.IDWSException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.security.x509.KeyStoreX509CredentialAdapter;
import org.opensaml.xml.security.x509.X509Credential;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IDWSResponseSigner {
    private static final Logger log = LogManager.getLogger(IDWSResponseSigner.class);

    private KeyStore keyStore;
    private Resource idwsResponseSignerKeyStoreLocation;
    private String idwsResponseSignerKeyStorePassword;
    private String idwsResponseSignerKeyStoreAlias;
    private String idwsResponseSignerKeyStoreType;

    public IDWSResponseSigner(Resource idwsResponseSignerKeyStoreLocation, String idwsResponseSignerKeyStorePassword, String idwsResponseSignerKeyStoreAlias, String idwsResponseSignerKeyStoreType) {
        this.idwsResponseSignerKeyStoreLocation = idwsResponseSignerKeyStoreLocation;
        this.idwsResponseSignerKeyStorePassword = idwsResponseSignerKeyStorePassword;
        this.idwsResponseSignerKeyStoreAlias = idwsResponseSignerKeyStoreAlias;
        this.idwsResponseSignerKeyStoreType = idwsResponseSignerKeyStoreType;
    }

    /**
     * Signs a message
     * @param responseEnvelopeWithBody The scratch envelope with a Body element
     * @param signingPolicy The signing policy
     * @return The signed message
     * @throws IDWSException when the signing goes wrong
     */
    public Document signResponse(Envelope responseEnvelopeWithBody, SigningPolicy signingPolicy) throws IDWSException {
        OIOSoapEnvelope finalEnvelope = new OIOSoapEnvelope(responseEnvelopeWithBody, true, signingPolicy);
        Element signedEnvelopeElement;
        try {
            // The credential is fetched for each signing, so the first call here also pays for
            // loading the key store; its checked exceptions are caught together with signing
            // errors.
            signedEnvelopeElement = finalEnvelope.sign(getCredential());
        } catch (Exception e) {
            throw new IDWSException("Signing of IDWS document failed", e);
        }

        // The owner document is returned rather than the element, so the caller gets the whole
        // signed document.
        return signedEnvelopeElement.getOwnerDocument();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot both load the
     * store and race on assigning the field.
     */
    private synchronized X509Credential getCredential() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException {
        // The key store is loaded lazily on first use and cached after that.
        if (keyStore == null) {
            keyStore = loadKeyStore(idwsResponseSignerKeyStoreType, idwsResponseSignerKeyStoreLocation, idwsResponseSignerKeyStorePassword);
        }
        // The same password is used both to open the store and to unlock the private key under the
        // alias, so the two must match in the key store file.
        return new KeyStoreX509CredentialAdapter(keyStore, idwsResponseSignerKeyStoreAlias, idwsResponseSignerKeyStorePassword.toCharArray());
    }

    private KeyStore loadKeyStore(String type, Resource location, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
        log.debug("Loading keystore " + location);
        // The provider is fixed, so getInstance throws NoSuchProviderException if SunJSSE is not
        // installed, and KeyStoreException if it does not support the configured type.
        KeyStore keyStore = KeyStore.getInstance(type, "SunJSSE");
        // Read through the resource, so a key store packed inside the application archive loads too
        try (InputStream inputStream = location.getInputStream()) {
            // The try-with-resources block closes the stream even when load fails, for example on
            // a wrong password or a corrupt file.
            keyStore.load(inputStream, password.toCharArray());
        }

        return keyStore;
    }
}
