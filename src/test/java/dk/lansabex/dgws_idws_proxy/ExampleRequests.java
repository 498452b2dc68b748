/*
 * Builds DGWS and IDWS SOAP requests as strings and signs their SAML assertion with an XML digital
 * signature, for both the command line and the integration tests. dgwsRequest and idwsRequest
 * assemble each envelope by string concatenation with fresh UUIDs and timestamps, then pass it to
 * sign. sign parses the envelope, registers the assertion's id attribute as an XML ID, signs the
 * assertion with RSA-SHA256 and exclusive canonicalization, and serializes the document back to
 * text. Keys come from PKCS12 files read by loadKey with one fixed alias and password. main picks
 * the kind of request from its first argument and prints it.
 */
package dk.lansabex.dgws_idws_proxy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Prints a fresh DGWS or IDWS example request whose ID card or assertion is signed by the test STS
 * of stubs/sosi-seal (they expire, so they are made anew). Uses the JDK alone, so it runs as
 * {@code java src/test/java/dk/lansabex/dgws_idws_proxy/ExampleRequests.java dgws|dgws-system|idws}
 * from the project's root. The tests build their requests with it too.
 */
public class ExampleRequests {
    /**
     * The path is relative to the working directory, so both main and the tests must run from the
     * project root.
     */
    static final String TEST_STS_KEYSTORE = "stubs/sosi-seal/test-sts.p12";
    /**
     * The same password opens the store and protects its key entry, both in loadKey and for the
     * untrusted store DgwsIT loads.
     */
    static final String KEYSTORE_PASSWORD = "test1234";
    /**
     * main puts this audience into the IDWS assertion; tests pass their own audience to
     * idwsRequest.
     */
    static final String AUDIENCE = "http://localhost:8080/example";
    /**
     * The SAML 2.0 namespace is used both in the markup and to find the Assertion and its children
     * when signing.
     */
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    public static void main(String[] args) throws Exception {
        // Standard output is replaced with an autoflushing UTF-8 stream, so non-ASCII values such
        // as the occupation print intact whatever the platform's default encoding.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        KeyStore.PrivateKeyEntry sts = loadKey(TEST_STS_KEYSTORE);
        // With no argument, or any argument other than idws or dgws-system, main prints a user
        // card at level 4.
        String kind = args.length > 0 ? args[0] : "dgws";
        Instant now = Instant.now();
        if ("idws".equals(kind)) {
            System.out.println(idwsRequest(sts, "3", AUDIENCE));
        } else if ("dgws-system".equals(kind)) {
            // Validity starts a minute in the past so the card is already valid if the receiver's
            // clock runs slightly behind.
            System.out.println(dgwsRequest(sts, "system", 3, now.minusSeconds(60), now.plus(8, ChronoUnit.HOURS)));
        } else {
            System.out.println(dgwsRequest(sts, "user", 4, now.minusSeconds(60), now.plus(8, ChronoUnit.HOURS)));
        }
    }

    static KeyStore.PrivateKeyEntry loadKey(String keystoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream stream = new FileInputStream(keystoreFile)) {
            keyStore.load(stream, KEYSTORE_PASSWORD.toCharArray());
        }
        // Every store this class loads holds its key under the alias sts. For a store without that
        // alias, getEntry returns null, and so does this method.
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry("sts",
                new KeyStore.PasswordProtection(KEYSTORE_PASSWORD.toCharArray()));
    }

    /**
     * A DGWS request with a user or system ID card valid from notBefore to notOnOrAfter.
     */
    static String dgwsRequest(KeyStore.PrivateKeyEntry signer, String cardType, int level, Instant notBefore,
            Instant notOnOrAfter) throws Exception {
        // Only a user card gets the UserLog statement. Its values are the ones DgwsIT checks on
        // the destination side.
        String userLog = !"user".equals(cardType) ? "" : "<saml:AttributeStatement id=\"UserLog\">"
                + attribute("medcom:UserCivilRegistrationNumber", "2408631478")
                + attribute("medcom:UserGivenName", "Amaja Christiansen") + attribute("medcom:UserSurName", "Berggren")
                + attribute("medcom:UserEmailAddress", "amaja@example.dk") + attribute("medcom:UserRole", "7170")
                + attribute("medcom:UserAuthorizationCode", "ZXCVB") + attribute("medcom:UserOccupation", "L\u00e6ge")
                + "</saml:AttributeStatement>";
        // wsu:Created always uses the current time, while IssueInstant and NotBefore use
        // notBefore. An expired card therefore still comes with a fresh message timestamp.
        // SecurityLevel in the MedCom header repeats the card's AuthenticationLevel.
        String xml = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
                + " xmlns:saml=\"" + SAML + "\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " xmlns:medcom=\"http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd\""
                + " xmlns:sosi=\"http://www.sosi.dk/sosi/2006/04/sosi-1.0.xsd\">"
                + "<soap:Header><wsse:Security><wsu:Timestamp><wsu:Created>" + seconds(Instant.now())
                + "</wsu:Created></wsu:Timestamp>"
                + "<saml:Assertion IssueInstant=\"" + seconds(notBefore) + "\" Version=\"2.0\" id=\"IDCard\">"
                + "<saml:Issuer>TESTSTS</saml:Issuer><saml:Subject><saml:NameID Format=\""
                + ("user".equals(cardType) ? "medcom:cprnumber\">2408631478" : "medcom:ITSystemName\">Example System")
                + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + seconds(notBefore) + "\" NotOnOrAfter=\"" + seconds(notOnOrAfter) + "\"/>"
                + "<saml:AttributeStatement id=\"IDCardData\">" + attribute("sosi:IDCardID", UUID.randomUUID().toString())
                + attribute("sosi:IDCardVersion", "1.0.1") + attribute("sosi:IDCardType", cardType)
                + attribute("sosi:AuthenticationLevel", String.valueOf(level)) + "</saml:AttributeStatement>"
                + userLog
                + "<saml:AttributeStatement id=\"SystemLog\">" + attribute("medcom:ITSystemName", "Example System")
                + "<saml:Attribute Name=\"medcom:CareProviderID\" NameFormat=\"medcom:cvrnumber\"><saml:AttributeValue>"
                + "25520041</saml:AttributeValue></saml:Attribute>"
                + attribute("medcom:CareProviderName", "Example Care") + "</saml:AttributeStatement>"
                + "</saml:Assertion></wsse:Security>"
                + "<medcom:Header><medcom:SecurityLevel>" + level + "</medcom:SecurityLevel><medcom:Linking>"
                + "<medcom:FlowID>" + UUID.randomUUID() + "</medcom:FlowID><medcom:MessageID>" + UUID.randomUUID()
                + "</medcom:MessageID></medcom:Linking><medcom:FlowStatus>flow_running</medcom:FlowStatus>"
                + "<medcom:Priority>RUTINE</medcom:Priority>"
                + "<medcom:RequireNonRepudiationReceipt>yes</medcom:RequireNonRepudiationReceipt></medcom:Header>"
                + "</soap:Header><soap:Body><Echo xmlns=\"urn:example\">Hello DGWS</Echo></soap:Body></soap:Envelope>";
        // DGWS assertions carry their identifier in a lowercase id attribute, and with no before
        // element the signature is appended as the last child of the assertion.
        return sign(xml, "id", null, signer);
    }

    /**
     * An IDWS request with a holder-of-key assertion for the audience, with the AssuranceLevel given
     * (none when null).
     */
    static String idwsRequest(KeyStore.PrivateKeyEntry signer, String assuranceLevel, String audience) throws Exception {
        // Unlike the DGWS request, the validity here is always derived from the current time: from
        // one minute ago until eight hours ahead.
        Instant now = Instant.now();
        // The signer's certificate, base64-encoded from its DER form, becomes the holder-of-key
        // confirmation certificate. The same key therefore issues the assertion and stands for the
        // subject's key.
        String certificate = Base64.getEncoder().encodeToString(signer.getCertificate().getEncoded());
        String xml = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:sbf=\"urn:liberty:sb\""
                + " xmlns:sbfprofile=\"urn:liberty:sb:profile\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Header><wsa:Action>http://example.dk/Echo</wsa:Action>"
                + "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<sbf:Framework version=\"2.0\" sbfprofile:profile=\"urn:liberty:sb:profile:basic\"/>"
                + "<wsse:Security soap:mustUnderstand=\"1\"><wsu:Timestamp><wsu:Created>" + seconds(now)
                + "</wsu:Created></wsu:Timestamp>"
                + "<saml:Assertion xmlns:saml=\"" + SAML + "\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\""
                + seconds(now) + "\" Version=\"2.0\"><saml:Issuer>https://sts.example.dk</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName\">"
                + "CN=Amaja Christiansen</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:holder-of-key\">"
                + "<saml:SubjectConfirmationData><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<ds:X509Data><ds:X509Certificate>" + certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
                + "</saml:SubjectConfirmationData></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + seconds(now.minusSeconds(60)) + "\" NotOnOrAfter=\""
                + seconds(now.plus(8, ChronoUnit.HOURS)) + "\"><saml:AudienceRestriction><saml:Audience>" + audience
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AttributeStatement>"
                + (assuranceLevel == null ? "" : typedAttribute("dk:gov:saml:attribute:AssuranceLevel", assuranceLevel))
                + typedAttribute("dk:gov:saml:attribute:CprNumberIdentifier", "2408631478")
                + "</saml:AttributeStatement></saml:Assertion></wsse:Security></soap:Header>"
                + "<soap:Body><Echo xmlns=\"urn:example\">Hello IDWS</Echo></soap:Body></soap:Envelope>";
        // A SAML 2.0 assertion has an uppercase ID attribute, and placing the signature before
        // Subject puts it right after Issuer.
        return sign(xml, "ID", "Subject", signer);
    }

    /**
     * Values are inserted without escaping, so they must not contain XML markup characters such as
     * < or &.
     */
    private static String attribute(String name, String value) {
        return "<saml:Attribute Name=\"" + name + "\"><saml:AttributeValue>" + value + "</saml:AttributeValue></saml:Attribute>";
    }

    /**
     * The xsi and xs prefixes are declared only on the IDWS envelope, so this helper suits only
     * idwsRequest.
     */
    private static String typedAttribute(String name, String value) {
        return "<saml:Attribute Name=\"" + name + "\"><saml:AttributeValue xsi:type=\"xs:string\">" + value
                + "</saml:AttributeValue></saml:Attribute>";
    }

    private static String seconds(Instant instant) {
        // Drops the fraction of a second so timestamps have whole seconds. For example, a time
        // ending in 12:00:00.789Z becomes 12:00:00Z.
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Signs the envelope's saml:Assertion with an enveloped signature referencing it by its
     * idAttribute, placed before its child named before (at its end when null).
     */
    private static String sign(String xml, String idAttribute, String before, KeyStore.PrivateKeyEntry signer)
            throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // Namespace awareness is required so that Assertion and the before element can be found by
        // namespace.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Only the first assertion in the document is signed.
        Element assertion = (Element) document.getElementsByTagNameNS(SAML, "Assertion").item(0);
        // Registering the attribute as an ID lets the DOM signer resolve the "#" reference to the
        // assertion; without it the reference cannot be dereferenced.
        assertion.setIdAttributeNS(null, idAttribute, true);

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the signature itself out of the digest, and exclusive
        // canonicalization then normalizes the assertion before hashing.
        Transform enveloped = factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
        Transform c14n = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        // With before set, the signature is inserted before the first descendant with that local
        // name in the SAML namespace. getElementsByTagNameNS searches all descendants, not only
        // direct children.
        DOMSignContext context = before == null ? new DOMSignContext(signer.getPrivateKey(), assertion)
                : new DOMSignContext(signer.getPrivateKey(), assertion, assertion.getElementsByTagNameNS(SAML, before).item(0));
        // Signature elements are written with the ds prefix, which the DGWS envelope already binds
        // to the same namespace.
        context.setDefaultNamespacePrefix("ds");
        // The signature gets the Id OCESSignature only for the DGWS form, whose idAttribute is id.
        // KeyInfo carries the signer's certificate so the receiver can check the signature against
        // it.
        factory.newXMLSignature(
                factory.newSignedInfo(
                        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                        factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                        Collections.singletonList(factory.newReference("#" + assertion.getAttribute(idAttribute),
                                factory.newDigestMethod(DigestMethod.SHA256, null), Arrays.asList(enveloped, c14n),
                                null, null))),
                keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(
                        Collections.singletonList((X509Certificate) signer.getCertificate())))),
                null, "id".equals(idAttribute) ? "OCESSignature" : null, null)
                .sign(context);

        StringWriter writer = new StringWriter();
        // An identity transform writes the whole document, signature included, back to a string.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
