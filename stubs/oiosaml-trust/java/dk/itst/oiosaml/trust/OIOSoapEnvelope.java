/*
 * Stand-in for OIOSAML trust's OIOSoapEnvelope (the OIOSAML web-service library, which no reachable
 * registry serves), holding only what the proxy calls: it builds the IDWS response envelope to a
 * request and signs it with the JDK's XML signature API.
 */
package dk.itst.oiosaml.trust;

import dk.itst.oiosaml.common.SAMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.soap.soap11.Header;
import org.opensaml.ws.wsaddressing.Action;
import org.opensaml.ws.wsaddressing.MessageID;
import org.opensaml.ws.wsaddressing.RelatesTo;
import org.opensaml.ws.wssecurity.Created;
import org.opensaml.ws.wssecurity.Security;
import org.opensaml.ws.wssecurity.Timestamp;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.x509.X509Credential;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a reply to an incoming envelope and marshals it to a DOM, signing it if the policy says
 * so. buildResponse echoes the request's Action and Framework headers and turns its MessageID into
 * RelatesTo, using only the first of each found by getHeaderElement. It then returns a wrapper
 * whose signHeaderElements is false, so a response built this way has only its Body signed. The
 * caller adds the payload with setBody and then calls sign. sign finds the Security header in the
 * marshalled DOM, gives each signed part a wsu:Id if it has none, and appends an RSA-SHA256
 * signature with exclusive canonicalization and the credential's certificate. A signing envelope
 * with no Security header makes sign throw IllegalStateException.
 */
public class OIOSoapEnvelope {
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final QName FRAMEWORK = new QName("urn:liberty:sb", "Framework");
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    private final Envelope envelope;
    private final boolean signHeaderElements;
    private final SigningPolicy signingPolicy;

    public OIOSoapEnvelope(Envelope envelope) {
        this(envelope, false, new SigningPolicy(false));
    }

    public OIOSoapEnvelope(Envelope envelope, boolean signHeaderElements, SigningPolicy signingPolicy) {
        this.envelope = envelope;
        this.signHeaderElements = signHeaderElements;
        this.signingPolicy = signingPolicy;
    }

    /**
     * A response to the request: a new MessageID, RelatesTo the request's MessageID, the request's
     * Action and Framework, and a Security header with a Timestamp; the Body is empty.
     */
    public static OIOSoapEnvelope buildResponse(SigningPolicy signingPolicy, OIOSoapEnvelope request)
            throws UnmarshallingException {
        Envelope response = build(Envelope.DEFAULT_ELEMENT_NAME);
        Header header = build(Header.DEFAULT_ELEMENT_NAME);
        response.setHeader(header);
        response.setBody(build(Body.DEFAULT_ELEMENT_NAME));

        MessageID messageID = build(MessageID.ELEMENT_NAME);
        messageID.setValue("urn:uuid:" + UUID.randomUUID());
        header.getUnknownXMLObjects().add(messageID);
        MessageID requestMessageID = (MessageID) request.getHeaderElement(MessageID.ELEMENT_NAME);
        if (requestMessageID != null) {
            RelatesTo relatesTo = build(RelatesTo.ELEMENT_NAME);
            relatesTo.setValue(requestMessageID.getValue());
            header.getUnknownXMLObjects().add(relatesTo);
        }
        Action requestAction = (Action) request.getHeaderElement(Action.ELEMENT_NAME);
        if (requestAction != null) {
            Action action = build(Action.ELEMENT_NAME);
            action.setValue(requestAction.getValue());
            header.getUnknownXMLObjects().add(action);
        }
        XMLObject framework = request.getHeaderElement(FRAMEWORK);
        if (framework != null) {
            XMLObject copy = Configuration.getUnmarshallerFactory().getUnmarshaller(Configuration.getDefaultProviderQName())
                    .unmarshall((Element) framework.getDOM().cloneNode(true));
            // Marshalled anew, as the copied DOM lacks the namespace declarations of its ancestors
            copy.setDOM(null);
            header.getUnknownXMLObjects().add(copy);
        }

        Security security = build(Security.ELEMENT_NAME);
        Timestamp timestamp = build(Timestamp.ELEMENT_NAME);
        Created created = build(Created.ELEMENT_NAME);
        created.setDateTime(new DateTime());
        timestamp.setCreated(created);
        security.getUnknownXMLObjects().add(timestamp);
        header.getUnknownXMLObjects().add(security);
        return new OIOSoapEnvelope(response, false, signingPolicy);
    }

    public void setBody(XMLObject payload) {
        envelope.getBody().getUnknownXMLObjects().add(payload);
    }

    public XMLObject getXMLObject() {
        return envelope;
    }

    /**
     * Marshals the envelope and, where the signing policy says so, puts a signature into its
     * Security header over the Body and, with signHeaderElements, over the Timestamp and the
     * addressing headers, each referenced by its wsu:Id.
     */
    public Element sign(X509Credential credential) throws Exception {
        Element element = SAMLUtil.marshallObject(envelope);
        if (!signingPolicy.isSign()) {
            return element;
        }
        Element security = null;
        List<Element> parts = new ArrayList<>();
        for (Element part : children(element)) {
            if ("Body".equals(part.getLocalName())) {
                parts.add(part);
            } else if ("Header".equals(part.getLocalName())) {
                for (Element headerElement : children(part)) {
                    if (Security.ELEMENT_NAME.getNamespaceURI().equals(headerElement.getNamespaceURI())) {
                        security = headerElement;
                        if (signHeaderElements) {
                            addTimestamps(headerElement, parts);
                        }
                    } else if (signHeaderElements && WSA.equals(headerElement.getNamespaceURI())) {
                        parts.add(headerElement);
                    }
                }
            }
        }
        if (security == null) {
            throw new IllegalStateException("The envelope has no Security header to hold the signature");
        }

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        List<Reference> references = new ArrayList<>();
        for (Element part : parts) {
            String id = part.getAttributeNS(WSU, "Id");
            if (id.isEmpty()) {
                id = "id-" + UUID.randomUUID();
                part.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSU);
                part.setAttributeNS(WSU, "wsu:Id", id);
            }
            part.setIdAttributeNS(WSU, "Id", true);
            Transform c14n = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
            references.add(factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(c14n), null, null));
        }
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(credential.getPrivateKey(), security);
        context.setDefaultNamespacePrefix("ds");
        factory.newXMLSignature(
                factory.newSignedInfo(
                        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                        factory.newSignatureMethod(RSA_SHA256, null), references),
                keyInfoFactory.newKeyInfo(Collections.singletonList(
                        keyInfoFactory.newX509Data(Collections.singletonList(credential.getEntityCertificate())))))
                .sign(context);
        return element;
    }

    private XMLObject getHeaderElement(QName name) {
        if (envelope.getHeader() == null) {
            return null;
        }
        List<XMLObject> elements = envelope.getHeader().getUnknownXMLObjects(name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static void addTimestamps(Element security, List<Element> parts) {
        for (Element securityElement : children(security)) {
            if (WSU.equals(securityElement.getNamespaceURI()) && "Timestamp".equals(securityElement.getLocalName())) {
                parts.add(securityElement);
            }
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}
