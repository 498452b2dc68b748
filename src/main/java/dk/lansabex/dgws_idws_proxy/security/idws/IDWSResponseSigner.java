/*
 * Signs an outgoing IDWS response envelope with the private key and certificate held in a
 * configured key store. signResponse wraps the envelope in an OIOSoapEnvelope with the given
 * signing policy, asks getCredential for the key, and returns the DOM document that owns the
 * signed element. Any failure, whether in loading the store or in signing, becomes a
 * ProxyException. The key store is read on the first signing and kept in the bean for later calls.
 */
package dk.lansabex.dgws_idws_proxy.security.idws;

import dk.itst.oiosaml.trust.OIOSoapEnvelope;
import dk.itst.oiosaml.trust.SigningPolicy;
import dk.lansabex.dgws_idws_proxy.config.ApplicationProperties;
import dk.lansabex.dgws_idws_proxy.config.SecretApplicationProperties;
import dk.lansabex.dgws_idws_proxy.exception.ProxyException;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Component
public class IDWSResponseSigner {
	private static final Logger log = LogManager.getLogger(IDWSResponseSigner.class);
	
	@Autowired
	private ApplicationProperties properties;
	
	@Autowired
	private SecretApplicationProperties secretProperties;
	
	private KeyStore keyStore;
	
	public Document signResponse(Envelope responseEnvelopeWithBody, SigningPolicy signingPolicy) throws ProxyException {
		OIOSoapEnvelope finalEnvelope = new OIOSoapEnvelope(responseEnvelopeWithBody, true, signingPolicy);

		Element signedEnvelopeElement;
		
		try {
			// getCredential runs first, so a missing or unreadable key store surfaces here as a
			// signing failure.
			signedEnvelopeElement = finalEnvelope.sign(getCredential());
		} catch (Exception e) {
			throw new ProxyException("Signing of IDWS document failed", e);
		}
		
    	return signedEnvelopeElement.getOwnerDocument();
	}
	
    private synchronized X509Credential getCredential() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException {
    	// The method is synchronized on the bean, so concurrent first calls load the store only
    	// once. A failed load leaves keyStore null, so the next call tries to load it again.
    	if (keyStore == null){

    		keyStore = loadKeyStore(
    			properties.idwsResponseSignerKeyStoreType,    			
    			properties.idwsResponseSignerKeyStoreLocation,
    			secretProperties.idwsResponseSignerKeyStorePassword);
    	}

        // The secret key store password is also used as the password of the key entry under the
        // alias, so both must be the same.
        return new KeyStoreX509CredentialAdapter(keyStore, properties.idwsResponseSignerKeyStoreAlias, secretProperties.idwsResponseSignerKeyStorePassword.toCharArray());

    }
    
    private KeyStore loadKeyStore(String type, Resource location, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
    	log.debug("Loading keystore " + location);
    	
        // The store is requested from the SunJSSE provider. A type that provider does not offer
        // fails with KeyStoreException.
        KeyStore keyStore = KeyStore.getInstance(type, "SunJSSE");
        
        // The store is read through the Spring Resource, so any location Spring can resolve works.
        // The stream is closed even when load throws.
        try (InputStream inputStream = location.getInputStream()) {
	        keyStore.load(inputStream, password.toCharArray());
        }
        
        return keyStore;
    }    
}
