/*
 * Decrypts a SAML 2 EncryptedAssertion using X.509 credentials supplied beforehand through
 * setX509Credentials, which adds to the list rather than replacing it. After decryption it
 * deregisters the SOAP envelope and WS-Security namespace declarations carried on the assertion.
 * It then marshals the assertion to DOM, removes the matching xmlns attributes, and unmarshals the
 * cleaned element into a fresh Assertion, so that the signature can be checked without a SOAP
 * context.
 */
package dk.lansabex.dgws_idws_proxy.security.idws;

import dk.itst.oiosaml.common.SAMLUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.NamespaceManager;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.X509Credential;
import org.w3c.dom.Element;

public class EncryptedAssertionHandler {
	private static final Logger log = LogManager.getLogger(EncryptedAssertionHandler.class);
	
	/**
	 * Held as Credential so it can feed StaticKeyInfoCredentialResolver directly; every decrypt
	 * call uses everything added so far.
	 */
	private List<Credential> x509Credentials = new ArrayList<>();

	public Assertion decrypt(EncryptedAssertion encryptedAssertion) throws DecryptionException {
		encryptedAssertion.detach();
		
	    StaticKeyInfoCredentialResolver staticKeyResolver = new StaticKeyInfoCredentialResolver(x509Credentials);
	    InlineEncryptedKeyResolver inlineEncryptedKeyResolver = new InlineEncryptedKeyResolver();
	    // The data-key resolver is null; the key is found through the inline EncryptedKey, which
	    // the static resolver's credentials decrypt.
	    Decrypter decrypter = new Decrypter(null, staticKeyResolver, inlineEncryptedKeyResolver);
	    // Puts the decrypted assertion at the root of its own DOM document rather than inside the
	    // original message.
	    decrypter.setRootInNewDocument(true);
	    Assertion decryptedAssertion = decrypter.decrypt(encryptedAssertion);

	    
	    Set<Namespace> namespaces = decryptedAssertion.getNamespaces();
	    NamespaceManager namespaceManager = decryptedAssertion.getNamespaceManager();
	    
	    Set<Namespace> namespacesToRemove = new HashSet<>();
	    
	    // Remove all namespaces which requires soap but no soap is present for signature validation
	    for (Namespace namespace : namespaces) {
	    	if (namespace.getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/") || namespace.getNamespaceURI().equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {
	    		namespaceManager.deregisterNamespaceDeclaration(namespace);
	    	
	    		namespacesToRemove.add(namespace);
	    	}
	    }

	    // Remove namespace attribute from Assertion tag
	    Element element = SAMLUtil.marshallObject(decryptedAssertion);

	    for (Namespace namespaceToRemove : namespacesToRemove) {
	    	String prefix = namespaceToRemove.getNamespacePrefix();
	    	// Prefix "soap" gives "xmlns:soap"; a blank prefix gives the default declaration
	    	// "xmlns".
	    	String attributeName = "xmlns" + (StringUtils.isBlank(prefix) ? "" : (":" + prefix));
	    	
	    	log.debug("Removing attribute '" + attributeName + "' from Assertion element (" + namespaceToRemove.toString() + ")");
	    	
	    	element.removeAttribute(attributeName);
	    }
	    
	    // Unmarshalling the edited element yields a new Assertion without the removed
	    // declarations.
	    return (Assertion) SAMLUtil.unmarshallElement(element);
	}
	
	public void setX509Credentials(List<X509Credential> credentials) {
		// Null is rejected; an empty list is accepted and adds nothing.
		if (credentials == null) {
			throw new IllegalArgumentException("Null is not valid, a list instance is required");
		}
		
		this.x509Credentials.addAll(credentials);
	}
}
