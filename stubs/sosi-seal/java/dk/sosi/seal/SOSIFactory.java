/*
 * Stand-in for SOSI Seal's SOSIFactory (the client library of the SOSI sign-in service, which no
 * reachable registry serves), holding only what the proxy calls: it reads a DGWS request's ID card
 * and verifies the card's enveloped signature against the federation.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.SystemInfo;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.modelbuilders.ModelBuildException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.SOSIFederation;
import dk.sosi.seal.vault.CredentialVault;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SOSIFactory {
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private final SOSIFederation federation;

    /**
     * The credential vault and the properties are ignored in this stub, so nothing set up here can
     * sign or configure anything, unlike SOSI Seal's factory, which keeps the vault to sign the
     * messages it builds.
     */
    public SOSIFactory(SOSIFederation federation, CredentialVault credentialVault, Properties properties) {
        this.federation = federation;
    }

    public SOSIFederation getFederation() {
        return federation;
    }

    public Request deserializeRequest(String xml) {
        Document document = parse(xml);
        String messageID = text(document.getDocumentElement(), MEDCOM, "MessageID");
        Element security = first(document.getDocumentElement(), WSSE, "Security");
        Element assertion = security == null ? null : first(security, SAML, "Assertion");
        if (assertion == null) {
            throw new ModelBuildException("No ID card found in the request");
        }
        X509Certificate signer = verifySignature(assertion, messageID);
        if (!federation.isValidSTSCertificate(signer)) {
            throw new ModelBuildException("The ID card is not signed by an STS of the federation: " + signer.getSubjectX500Principal());
        }

        Map<String, Element> attributes = new HashMap<>();
        NodeList attributeList = assertion.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < attributeList.getLength(); i++) {
            Element attribute = (Element) attributeList.item(i);
            attributes.put(attribute.getAttribute("Name"), attribute);
        }
        Element conditions = first(assertion, SAML, "Conditions");
        String level = value(attributes, "sosi:AuthenticationLevel");
        Element careProviderID = attributes.get("medcom:CareProviderID");
        SystemInfo systemInfo = new SystemInfo(value(attributes, "medcom:ITSystemName"), careProviderID == null ? null
                : new CareProvider(careProviderID.getAttribute("NameFormat"), value(attributes, "medcom:CareProviderID"),
                        value(attributes, "medcom:CareProviderName")));
        String idCardID = value(attributes, "sosi:IDCardID");
        String issuer = text(assertion, SAML, "Issuer");
        Date created = date(conditions == null ? null : conditions.getAttribute("NotBefore"));
        Date expiry = date(conditions == null ? null : conditions.getAttribute("NotOnOrAfter"));
        AuthenticationLevel authenticationLevel = level == null ? null : new AuthenticationLevel(Integer.parseInt(level.trim()));

        IDCard idCard;
        String type = value(attributes, "sosi:IDCardType");
        if ("user".equals(type)) {
            UserInfo userInfo = new UserInfo(value(attributes, "medcom:UserCivilRegistrationNumber"),
                    value(attributes, "medcom:UserGivenName"), value(attributes, "medcom:UserSurName"),
                    value(attributes, "medcom:UserEmailAddress"), value(attributes, "medcom:UserRole"),
                    value(attributes, "medcom:UserAuthorizationCode"), value(attributes, "medcom:UserOccupation"));
            idCard = new UserIDCard(idCardID, issuer, created, expiry, authenticationLevel, signer, systemInfo, userInfo);
        } else if ("system".equals(type)) {
            idCard = new SystemIDCard(idCardID, issuer, created, expiry, authenticationLevel, signer, systemInfo);
        } else {
            throw new ModelBuildException("Unknown ID card type: " + type);
        }
        return new Request(idCard, messageID, date(text(security, WSU, "Created")), value(attributes, "sosi:IDCardVersion"));
    }

    private X509Certificate verifySignature(Element assertion, String messageID) {
        Element signature = null;
        for (Node node = assertion.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (DS.equals(node.getNamespaceURI()) && "Signature".equals(node.getLocalName())) {
                signature = (Element) node;
            }
        }
        if (signature == null) {
            throw new SignatureInvalidModelBuildException("The ID card is not signed", messageID);
        }
        try {
            assertion.setIdAttributeNS(null, "id", true);
            byte[] encoded = Base64.getMimeDecoder().decode(text(signature, DS, "X509Certificate"));
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<?> references = xmlSignature.getSignedInfo().getReferences();
            boolean signsCard = references.size() == 1
                    && ("#" + assertion.getAttribute("id")).equals(((Reference) references.get(0)).getURI());
            if (signsCard && xmlSignature.validate(context)) {
                return certificate;
            }
        } catch (Exception e) {
            throw new SignatureInvalidModelBuildException("The ID card's signature could not be verified: " + e, messageID);
        }
        throw new SignatureInvalidModelBuildException("The ID card's signature does not verify", messageID);
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new ModelBuildException("The request could not be parsed: " + e.getMessage());
        }
    }

    private static Element first(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String namespace, String localName) {
        Element element = parent == null ? null : first(parent, namespace, localName);
        return element == null ? null : element.getTextContent().trim();
    }

    private static String value(Map<String, Element> attributes, String name) {
        return text(attributes.get(name), SAML, "AttributeValue");
    }

    private static Date date(String xsDateTime) {
        return xsDateTime == null || xsDateTime.isEmpty() ? null : DatatypeConverter.parseDateTime(xsDateTime).getTime();
    }
}
