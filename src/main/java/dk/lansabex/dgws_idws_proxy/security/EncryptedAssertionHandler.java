package dk.lansabex.dgws_idws_proxy.security;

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
    private List<Credential> x509Credentials = new ArrayList<>();

    /**
     * Decrypts the assertion. <br>
     * <b>NOTE:</b> The document from which the Assertion element is gotten will be changed by this operation. It will
     * be re-marshalled, orphaning all items from {@link EncryptedAssertion#getDOM()} and onwards.
     *
     * @param encryptedAssertion The encrypted assertion
     * @return the decrypted assertion
     * @throws DecryptionException if anything goes wrong
     */
    public Assertion decrypt(EncryptedAssertion encryptedAssertion) throws DecryptionException {
        // Detaching first lets the decrypter build the Assertion in a fresh document, which is why
        // the source document is changed as the Javadoc warns.
        encryptedAssertion.detach();

        // Private keys come only from the configured credentials; the encrypted key itself is read
        // inline from the EncryptedAssertion. With no credentials set, decryption fails with
        // DecryptionException.
        StaticKeyInfoCredentialResolver staticKeyResolver = new StaticKeyInfoCredentialResolver(x509Credentials);
        InlineEncryptedKeyResolver inlineEncryptedKeyResolver = new InlineEncryptedKeyResolver();

        // No data-key resolver is given, so the content key must come from the inline
        // EncryptedKey.
        Decrypter decrypter = new Decrypter(null, staticKeyResolver, inlineEncryptedKeyResolver);

        // This will make the root element the Assertion element
        decrypter.setRootInNewDocument(true);

        Assertion decryptedAssertion = decrypter.decrypt(encryptedAssertion);

        // The decrypted Assertion can carry SOAP envelope and WS-Security declarations from its
        // former surroundings; these are collected here so they can be removed.
        Set<Namespace> namespaces = decryptedAssertion.getNamespaces();
        NamespaceManager namespaceManager = decryptedAssertion.getNamespaceManager();
        Set<Namespace> namespacesToRemove = new HashSet<>();

        for (Namespace namespace : namespaces) {
            if (namespace.getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/") ||
                    namespace.getNamespaceURI().equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {

                // Deregistering only updates the object model. Names are gathered in a separate
                // set because the loop is still walking the namespace set.
                namespaceManager.deregisterNamespaceDeclaration(namespace);
                namespacesToRemove.add(namespace);
            }
        }

        // Remove the SOAP and WS-Security namespace declarations from the marshalled Assertion element
        Element element = SAMLUtil.marshallObject(decryptedAssertion);
        // The marshalled element may still hold the declarations as xmlns attributes, so they are
        // removed by name: an empty or blank prefix gives "xmlns", prefix "soap" gives
        // "xmlns:soap".
        for (Namespace namespaceToRemove : namespacesToRemove) {
            String prefix = namespaceToRemove.getNamespacePrefix();
            String attributeName = "xmlns" + (StringUtils.isBlank(prefix) ? "" : ":" + prefix);
            log.debug("Removing attribute '" + attributeName + "' from Assertion element (" + namespaceToRemove.toString() + ")");
            element.removeAttribute(attributeName);
        }
        // Unmarshalling the cleaned element yields an Assertion that no longer carries those
        // declarations.
        return (Assertion) SAMLUtil.unmarshallElement(element);
    }

    /**
     * Credentials are appended, never replaced, so repeated calls build up the set of decryption
     * keys.
     */
    public void setX509Credentials(List<X509Credential> credentials) {
        if (credentials == null) {
            throw new IllegalArgumentException("Null is not valid, a list instance is required");
        }
        this.x509Credentials.addAll(credentials);
    }

}
