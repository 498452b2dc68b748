package dk.lansabex.dgws_idws_proxy.security;

import dk.itst.oiosaml.common.SAMLUtil;
import dk.itst.oiosaml.sp.model.OIOAssertion;
import dk.itst.oiosaml.sp.model.OIOSamlObject;
import dk.itst.oiosaml.sp.model.validation.BasicAssertionValidator;
import dk.itst.oiosaml.sp.model.validation.ValidationException;
import dk.lansabex.dgws_idws_proxy.exception.IDWSException;

import java.io.ByteArrayInputStream;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.ws.wsaddressing.Action;
import org.opensaml.ws.wsaddressing.MessageID;
import org.opensaml.ws.wssecurity.KeyIdentifier;
import org.opensaml.ws.wssecurity.SecurityTokenReference;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.schema.impl.XSStringImpl;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods and other functionality important for handling IDWS security.
 *
 */
public class IDWSUtil {
	private static final Logger log = LogManager.getLogger(IDWSUtil.class);
	private SOSIUtil sosiUtil;
	private String idwsAcceptedAudienceURI;
	private boolean idwsCanSkipAudienceRestriction;

	public IDWSUtil(boolean isProduction, boolean ignoreInvalidIdcardInTestMode, String idwsAcceptedAudienceURI,
			boolean idwsCanSkipAudienceRestriction) throws ConfigurationException {
		// isProduction decides whether the STS certificate check accepts the production or the
		// test STS, through SOSIUtil's federation.
		this.sosiUtil = new SOSIUtil(isProduction, ignoreInvalidIdcardInTestMode);
		this.idwsAcceptedAudienceURI = idwsAcceptedAudienceURI;
		this.idwsCanSkipAudienceRestriction = idwsCanSkipAudienceRestriction;

		// Initialize OpenSAML to make the entire OpenSAML library ready for use
		DefaultBootstrap.bootstrap();
	}

	/**
	 * Verify that the request is signed, and that it is IDWS compliant.
	 *
	 * @param soapMessage The SOAP message to verify
	 *
	 * @return An object with IdCard and User information about the message
	 *
	 * @throws IDWSException If the message is not IDWS compliant
	 */
	public ProxyData validateIDWSSecurity(SOAPMessage soapMessage) throws IDWSException {
		ProxyData proxyData = new ProxyData(RequestType.IDWS);
		try {
			// Examine security header:

			SOAPHeader soapHeader = soapMessage.getSOAPHeader();
			// Headers are checked in this order: MessageID, Framework, Action, then the assertion.
			// Each check throws when its header is absent, so only the first missing header is
			// reported.
			String messageID = handleMessageIDHeader(soapHeader);
			proxyData.setMessageId(messageID);

			handleFrameworkHeader(soapHeader);

			handleActionHeader(soapHeader);

			Assertion assertion = handleAssertionHeader(soapHeader);

			// This runs only after handleAssertionHeader has returned, that is, after the
			// audience, signature and subject checks have succeeded. The assurance level checked
			// below is therefore read from the verified assertion.
			toProxyData(proxyData, assertion);

			// Ensure assertion satisfies the requirements for IDWS; 
			// AssuranceLevel must be at least 3.

			try {
				int requiredSecurityLevel = 3;
				// Integer.parseInt throws NumberFormatException on null as well as on non-numeric
				// text, so a missing AssuranceLevel attribute lands in the catch below rather than
				// in a NullPointerException. For example, "3" passes, "2" fails with the first
				// message, and an absent or "high" value fails with the second.
				int level = Integer.parseInt(proxyData.getAuthenticationLevel());
				if (level < requiredSecurityLevel) {
					throw new IDWSException("AssuranceLevel " + requiredSecurityLevel + " required, but only level " + level + " found");
				}
			} catch(NumberFormatException nfe) {
				throw new IDWSException("AssuranceLevel 3 required, but level could not be determined");
			}
			
		} catch (SOAPException e) {
			throw new IDWSException("Error validating IDWS message", e);
		}
		return proxyData;

	}

	/**
	 * A WS-Addressing MessageID anywhere under the header is the only marker used to treat a
	 * message as IDWS.
	 */
	public boolean isIDWSMessage(SOAPHeader soapHeader) {
		if (soapHeader == null) {
			return false;
		}
		NodeList messageIDs = getMessageIdHeaderElements(soapHeader);
		return messageIDs.getLength() > 0;
	}

	/**
	 * Extracts MessageId from the SOAP header
	 * 
	 * @param headerElement SOAP header of request
	 * @return MessageId-value
	 */
	private String handleMessageIDHeader(Element headerElement) throws IDWSException {
		// Check MessageID has been supplied
		NodeList messageIDs = getMessageIdHeaderElements(headerElement);
		if (messageIDs.getLength() > 0) {
			Node messageIDNode = messageIDs.item(0);
			// Unmarshall the messageID
			MessageID messageID = (MessageID) SAMLUtil.unmarshallElement((Element) messageIDNode);
			String messageIDValue = messageID.getValue();
			// ToDo: Ensure UUID?
			// Ensure MessageID is unique?
			// Hash MessageID?
			return messageIDValue;
		} else {
			throw new IDWSException("Missing MessageID Header");
		}
	}

	/**
	 * Checks existence of Framework-header in SOAP header of request.
	 * Also ensures that only Framework version 2.0 is used in the request. 
	 * 
	 * @param headerElement SOAP header of request
	 */
	private void handleFrameworkHeader(Element headerElement) throws IDWSException {
		// Check Framework has been supplied
		NodeList frameworkNodes = getFrameworkHeaderElements(headerElement);
		if (frameworkNodes.getLength() == 0) {
			throw new IDWSException("Missing Framework header");
		}

		// Only the first Framework element is inspected; any further ones are not checked.
		Node node = frameworkNodes.item(0);
		NamedNodeMap attributes = node.getAttributes();
		Node version = attributes.getNamedItem("version");
		if (version == null) {
			throw new IDWSException("Framework must specify version attribute");
		}
		// The version is compared as exact text: "2.0" passes, while "2" or " 2.0" fail.
		if (!"2.0".equals(version.getTextContent())) {
			throw new IDWSException("'" + version.getTextContent() + "' is an unsupported Framework version");
		}
        //TODO: Support SenderVouches??
		//Attributes will be something like: [version="2.0" sb:AssertionRefId="601fd888-829f-4b52-8299-c1ef14fc4599"]
		//possibly where AssertionRefId is the ID-tag from AssertionHeader
		//If present, one must check the existence of an accompanying securityheader in the SOAP header somewhere
		//If SenderVouches is not used, the value of sb:SenderVouches is "false", if used the value is "true".
		//if not the AssertionRefId-tag one must check it only occurs once..
	}

	/**
	 * @param headerElement SOAP message header
	 * @return All instances of MessageId in the SOAP header
	 */
	private NodeList getMessageIdHeaderElements(Element headerElement) {
		return headerElement.getElementsByTagNameNS(MessageID.ELEMENT_NAME.getNamespaceURI(),
				MessageID.ELEMENT_NAME.getLocalPart());
	}

	/**
	 * @param headerElement SOAP message header
	 * @return All instances of the Framework header in the SOAP header
	 */
	private NodeList getFrameworkHeaderElements(Element headerElement) {
		return headerElement.getElementsByTagNameNS("urn:liberty:sb", "Framework");
	}

	/**
	 * Ensures that the SOAP header contains either an Assertion or an EncryptedAssertion 
	 *  and verifies it.
	 * 
	 * @param headerElement SOAP header of request
	 * @return The verified Assertion
	 * @throws IDWSException If no assertion is present or it could not be verified
	 */
	private Assertion handleAssertionHeader(Element headerElement) throws IDWSException {
		// Check Assertion has been supplied
		NodeList assertionElementList = getAssertionHeaderElements(headerElement);
		NodeList encryptedAssertionElementList = getEncryptedAssertionHeaderElements(headerElement);
		if (assertionElementList.getLength() <= 0 && encryptedAssertionElementList.getLength() <= 0) {
			throw new IDWSException("No Assertion header found in request");
		}

		// Either an Assertion or an EncryptedAssertion
		boolean encrypted = (encryptedAssertionElementList.getLength() > 0);
		// If both kinds are present, the EncryptedAssertion wins and any plain Assertion is
		// ignored. Only the first element of the chosen kind is used, taken in document order
		// anywhere under the header.
		Element assertionElement = encrypted ? (Element) encryptedAssertionElementList.item(0)
				: (Element) assertionElementList.item(0);

		OIOAssertion oioAssertion;

		if (encrypted) {
			log.debug("Handling EncryptedAssertion");
			EncryptedAssertion encryptedAssertion = (EncryptedAssertion) SAMLUtil.unmarshallElement(assertionElement);
			try {
				Assertion assertion = decryptEncryptedAssertion(encryptedAssertion);
				oioAssertion = new OIOAssertion(assertion);
			} catch (DecryptionException e) {
				throw new IDWSException("Error decrypting assertion", e);
			}
		} else {
			log.debug("Handling Assertion");
			Assertion assertion = (Assertion) SAMLUtil.unmarshallElement(assertionElement);
			oioAssertion = new OIOAssertion(assertion);
		}

		Assertion assertion = oioAssertion.getAssertion();

		Issuer issuer = assertion.getIssuer();
		if (issuer == null || StringUtils.isEmpty(issuer.getValue())) {
			throw new IDWSException("Issuer not found in assertion");
		}
		String issuerValue = issuer.getValue();

		// Verify SOSI audience
		String assertionAudience = validateAudienceURI(oioAssertion);

		// Verify Assertion was signed by SOSI STS
		boolean assertionVerified = verifyAssertion(oioAssertion, assertionAudience, issuerValue);

		// Verify Subject against the key referenced in its KeyInfo
		boolean subjectVerified = verifySubject(oioAssertion);

		// verifyAssertion returns false only when the signature does not verify; its other
		// failures throw. verifySubject returns false when there is no SubjectConfirmation or its
		// KeyInfo yields no key. All of these end in the same message.
		if (assertionVerified && subjectVerified) {
			return assertion;
		} else {
			throw new IDWSException("Unable to verify message");
		}
	}

	/**
	 * @param headerElement SOAP message header
	 * @return All instances of EncryptedAssertion in the SOAP header
	 */
	private NodeList getEncryptedAssertionHeaderElements(Element headerElement) {
		return headerElement.getElementsByTagNameNS(EncryptedAssertion.DEFAULT_ELEMENT_NAME.getNamespaceURI(),
				EncryptedAssertion.DEFAULT_ELEMENT_NAME.getLocalPart());

	}

	/**
	 * @param headerElement SOAP message header
	 * @return All instances of Assertion in the SOAP header
	 */
	private NodeList getAssertionHeaderElements(Element headerElement) {
		return headerElement.getElementsByTagNameNS(Assertion.DEFAULT_ELEMENT_NAME.getNamespaceURI(),
				Assertion.DEFAULT_ELEMENT_NAME.getLocalPart());
	}

	/**
	 * Decrypt an assertion.
	 *
	 * @param assertionElement The assertion to decrypt
	 *
	 * @return A decrypted assertion
	 *
	 * @throws DecryptionException If the assertion could not be decrypted
	 */
	private Assertion decryptEncryptedAssertion(EncryptedAssertion assertionElement) throws DecryptionException {
		EncryptedAssertionHandler handler = new EncryptedAssertionHandler();
		return handler.decrypt(assertionElement);
	}

	/**
	 * Verify that the assertion is meant for us (idwsAcceptedAudienceURI) by checking that
	 * it bears our audience URI
	 * 
	 * @param oioAssertion The assertion
	 * 
	 * @return The first non-empty audience of the assertion
	 * 
	 * @throws IDWSException If audience restriction of assertion does not accept our audience URI
	 */
	private String validateAudienceURI(OIOAssertion oioAssertion) throws IDWSException {
		Collection<String> audienceList = oioAssertion.getAudience();

		if (audienceList != null && !audienceList.isEmpty()) {
			if (!audienceList.contains(this.idwsAcceptedAudienceURI)) {
				String errorMsg = "The assertion must contain the service provider [" + idwsAcceptedAudienceURI
						+ "] within the Audience list: " + audienceList;
				// When skipping is allowed, a missing accepted audience is only logged, and the
				// first non-empty audience is still returned below.
				if (idwsCanSkipAudienceRestriction) {
					log.warn("idwsCanSkipAudienceRestriction property is true, so ignore error: " + errorMsg);
				} else {
					throw new IDWSException(errorMsg);
				}
			}
			for (String au : audienceList) {
				if (!au.isEmpty()) {
					// return the first non-empty audience
					return au;
				}
			}
		}

		// This is reached for a null or empty audience list, and also when every entry is empty,
		// whatever idwsCanSkipAudienceRestriction says.
		throw new IDWSException("Audience URI not found in assertion");
	}

	/**
	 * Verify that the assertion is issued by the STS and has a Signature
	 *
	 * @param oioAssertion The assertion to verify
	 * @param audience The audience to validate the assertion against
	 * @param consumer The issuer value of the assertion
	 *
	 * @return true if assertion was verified
	 *
	 * @throws IDWSException If public key could not be found or assertion failed validation 
	 */
	private boolean verifyAssertion(OIOAssertion oioAssertion, String audience, String consumer) throws IDWSException {

		// Validate Assertion
		try {
			oioAssertion.validateAssertion(new BasicAssertionValidator(), audience, consumer);
			log.debug("Assertion validated");
		} catch (ValidationException e) {
			log.warn("Assertion failed validation", e);
			throw new IDWSException("Assertion failed validation: " + e.getMessage());
		}

		// Verify Signature
		if (oioAssertion.getAssertion().isSigned()) {
			Signature signature = oioAssertion.getAssertion().getSignature();
			try {
				// The key comes from the signature's own KeyInfo, so a verified signature alone
				// only shows that the assertion matches the key it carries. Trust in the signer
				// comes from validateAssertionIsSignedBySOSISTS, which runs after it.
				PublicKey signatureCertificatePublicKey = getPublicKey(signature.getKeyInfo());
				if (signatureCertificatePublicKey == null) {
					log.warn(
							"Unable to get PublicKey for validation - checked Assertion/Signature/KeyInfo and Assertion/Subject/SubjectConfirmation/SubjectConfirmationData/KeyInfo");
					throw new IDWSException("Unable to locate KeyInfo for Assertion Signature");
				}

				log.debug("Verifying Assertion signature");
				boolean signatureVerified = oioAssertion.verifySignature(signatureCertificatePublicKey);
				if (signatureVerified) {
					log.debug("Assertion signature verified");
					//Verify certificate was signed by SOSI STS, 
					// either the prod or the test, depending on the 
					// config settings
					validateAssertionIsSignedBySOSISTS(signature.getKeyInfo());
					log.debug("Assertion signed by SOSI STS verified");

					return true;
				} else {
					log.warn("Assertion signature failed verification");
					return false;
				}
			} catch (KeyException | CertificateException e) {
				// A certificate decoding failure inside validateAssertionIsSignedBySOSISTS is also
				// reported with this message.
				throw new IDWSException("Public key not found in assertion", e);
			}

		} else {
			log.warn("Assertion was not signed");
			throw new IDWSException("Assertion must be signed");
		}
	}

	/**
	 *
	 * @param keyInfo The KeyInfo element of an assertion, subject or signature
	 *
	 * @return The Public Key of the signing certificate or null if it can't be found
	 */
	private PublicKey getPublicKey(KeyInfo keyInfo) throws CertificateException, KeyException {
		if (keyInfo == null) {
			return null;
		}

		PublicKey publicKey = null;

		// The lookup order is: the first embedded certificate, then a public key given directly in
		// the KeyInfo, then a SecurityTokenReference.
		List<X509Certificate> certificates = KeyInfoHelper.getCertificates(keyInfo);
		if (!certificates.isEmpty()) {
			X509Certificate x509Certificate = certificates.get(0);
			publicKey = x509Certificate.getPublicKey();
		}

		if (publicKey == null) {
			List<PublicKey> publicKeys = KeyInfoHelper.getPublicKeys(keyInfo);
			if (!publicKeys.isEmpty()) {
				publicKey = publicKeys.get(0);
			}
		}

		if (publicKey == null && keyInfo.getXMLObjects().size() > 0) {
			List<XMLObject> xmlObjects = keyInfo.getXMLObjects();
			for (XMLObject xmlObject : xmlObjects) {
				if (xmlObject instanceof SecurityTokenReference) {
					SecurityTokenReference securityTokenReference = (SecurityTokenReference) xmlObject;

					KeyIdentifier keyIdentifier = (KeyIdentifier) SAMLUtil.getFirstElement(securityTokenReference,
							KeyIdentifier.class);
					String keyIdentifierValue = keyIdentifier.getValue();

					// The KeyIdentifier value is treated as the ID of another element in the same
					// DOM document. DOM getElementById only finds attributes registered as ID
					// attributes.
					Element elementContainingKey = keyInfo.getDOM().getOwnerDocument()
							.getElementById(keyIdentifierValue);

					XMLObject elementWithKey = SAMLUtil.unmarshallElement(elementContainingKey);
					// Only a referenced Assertion contributes a key, by recursing into that
					// assertion's signature KeyInfo. The loop does not stop early, so a later
					// matching reference replaces the key from an earlier one.
					if (elementWithKey instanceof Assertion) {
						Assertion assertion = (Assertion) elementWithKey;
						publicKey = getPublicKey(assertion.getSignature().getKeyInfo());
					}
				}
			}
		}

		log.debug("PublicKey: " + publicKey);
		return publicKey;
	}

	/**
	 * Verifies that:
	 *  -Subject is valid
	 *  -Subject, if signed, is digitally signed by the key referenced in the KeyInfo element 
	 * 
	 * @param oioAssertion The assertion whose subject is verified
	 *
	 * @return Whether the subject was valid
	 */
	private boolean verifySubject(OIOAssertion oioAssertion) throws IDWSException {

		Subject subject = oioAssertion.getAssertion().getSubject();

		try {
			// validate(true) runs OpenSAML's registered validators on the subject and all of its
			// children.
			subject.validate(true);
			log.debug("Subject validated");
		} catch (org.opensaml.xml.validation.ValidationException e) {
			throw new IDWSException("Subject did not validate: " + e.getMessage(), e);
		}

		OIOSamlObject oioSamlObject = new OIOSamlObject(subject);

		List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
		// Only the first SubjectConfirmation and its first KeyInfo are inspected. With no
		// confirmation at all, the method returns false and the request fails.
		if (!subjectConfirmations.isEmpty()) {
			List<XMLObject> keyInfoList = subjectConfirmations.get(0).getSubjectConfirmationData()
					.getUnknownXMLObjects(KeyInfo.DEFAULT_ELEMENT_NAME);
			if (!keyInfoList.isEmpty()) {
				KeyInfo keyInfo = (KeyInfo) keyInfoList.get(0);

				try {
					PublicKey publicKey = getPublicKey(keyInfo);
					if (publicKey == null) {
						return false;
					}

					// An unsigned subject is accepted once its KeyInfo yields a key. That key is
					// not compared with the assertion's signing key.
					if (oioSamlObject.hasSignature()) {
						boolean signatureVerified = oioSamlObject.verifySignature(publicKey);
						if (signatureVerified) {
							log.debug("Subject signature verified");
							return true;
						} else {
							throw new IDWSException("Subject signature failed verification");
						}
					} else {
						log.debug("Subject is not signed, skipping signature verification");
						return true;
					}
				} catch (KeyException | CertificateException e) {
					throw new IDWSException("Unable to get PublicKey from Subject", e);
				}
			} else {
				throw new IDWSException("No KeyInfo in Subject");
			}
		}

		return false;
	}

	/**
	 * Extracts Action-value from SOAP header of request
	 *
	 * (we don't currently validate, therefore return value currently unused)
	 * 
	 * @param headerElement SOAP header of request
	 * @return Action-value
	 */
	private String handleActionHeader(Element headerElement) throws IDWSException {
		// Check Action has been supplied
		NodeList actions = headerElement.getElementsByTagNameNS(Action.ELEMENT_NAME.getNamespaceURI(),
				Action.ELEMENT_NAME.getLocalPart());
		if (actions.getLength() > 0) {
			Node actionNode = actions.item(0);
			// Unmarshall the action
			Action action = (Action) SAMLUtil.unmarshallElement((Element) actionNode);
			return action.getValue();
		} else {
			throw new IDWSException("Missing Action Header");
		}
	}

	/**
	 * Copies a bunch of field values from the input assertion into the proxyData
	 * 
	 * @param proxyData The object receiving the fields
	 * @param assertion The assertion whose fields we're trying to get
	 */
	private void toProxyData(ProxyData proxyData, Assertion assertion) {
		proxyData.setIdCardID(assertion.getID());
		if (assertion.getIssuer() != null) {
			proxyData.setIdCardIssuer(assertion.getIssuer().getValue());
		}
		// IdCardType is set to USER only when a non-empty CPR number is present; otherwise
		// ProxyData keeps whatever type it already holds.
		String cprnr = getAttributeValue(assertion, "dk:gov:saml:attribute:CprNumberIdentifier");
		if (cprnr != null && !cprnr.isEmpty()) {
			proxyData.setCprnr(cprnr);
			proxyData.setIdCardType(IDCardType.USER);
		}
		proxyData.setAuthenticationLevel(getAttributeValue(assertion, "dk:gov:saml:attribute:AssuranceLevel"));
	} 
	
	/**
	 * Returns the (first) value of the attribute with the specified attributeName.
	 * 
	 * @param assertion
	 * @param attributeName
	 * @return First value found within the attribute with the specified name,
	 * 					or null if specified attribute name was not found.
	 */
	private String getAttributeValue(Assertion assertion, String attributeName) {
		for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
			if (attributeStatement == null) {
				continue;
			}

			for (Attribute attribute : attributeStatement.getAttributes()) {
				if (attribute == null) {
					continue;
				}
				String name = attribute.getName();
				if (name == null || !name.equals(attributeName)) {
					continue;
				}
				for (XMLObject x : attribute.getAttributeValues()) {
					// Only string-typed values count. Values of other XML types are skipped, and
					// the first string value wins across all statements and all attributes with
					// that name.
					if (x != null && x instanceof XSStringImpl) {
						return ((XSStringImpl) x).getValue();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Verifies that the assertion is signed by SOSI STS.
	 * 
	 * The certificate which has signed the assertion is supplied in the 
	 * Signature part of KeyInfo
	 * 
	 * @param keyInfo The part of the assertion containing the signing certificate
	 * 
	 * @throws IDWSException If assertion is not signed by SOSI STS of valid environment
	 * 		   (test or production)
	 * @throws CertificateException In case of internal errors during certificate decoding
	 * 
	 */
	private void validateAssertionIsSignedBySOSISTS(KeyInfo keyInfo) throws IDWSException, CertificateException {
		if (keyInfo != null 
				&& keyInfo.getX509Datas() != null 
				&& keyInfo.getX509Datas().size() == 1 
				&& keyInfo.getX509Datas().get(0).getX509Certificates() != null 
				&& keyInfo.getX509Datas().get(0).getX509Certificates().size() == 1) {
			org.opensaml.xml.signature.X509Certificate cert = keyInfo.getX509Datas().get(0).getX509Certificates().get(0);
			X509Certificate assertionSigningCert = 
					(X509Certificate)
						CertificateFactory
						.getInstance("X509")
						.generateCertificate(new ByteArrayInputStream(Base64.decode(cert.getValue())));
			
			if ( ! sosiUtil.getFactory().getFederation().isValidSTSCertificate(assertionSigningCert)) {
				throw new IDWSException("Assertion not signed by SOSI STS");
			}
		} else {
			throw new IDWSException("Expected signature containing <KeyInfo><X509Data><X509Certificate>...</...>");
		}		
	}	
}
