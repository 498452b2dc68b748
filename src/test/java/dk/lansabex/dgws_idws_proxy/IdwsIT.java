/*
 * Integration tests run against the proxy at ProxyClient.PROXY, which must already be running
 * beside the destination that echoes back what it receives. Each test builds requests with
 * ExampleRequests, signed by the test STS key, and posts them through ProxyClient.send. It then
 * reads the proxy data the destination got, the headers of the signed answer, or the SOAP fault.
 * To verify the answer's signature, the wsu:Id attributes are first registered as DOM IDs, because
 * a freshly parsed document has none.
 */
package dk.lansabex.dgws_idws_proxy;

import static dk.lansabex.dgws_idws_proxy.ExampleRequests.AUDIENCE;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.idwsRequest;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.loadKey;
import static dk.lansabex.dgws_idws_proxy.ProxyClient.send;
import static dk.lansabex.dgws_idws_proxy.ProxyClient.text;
import static org.assertj.core.api.Assertions.assertThat;

import dk.lansabex.dgws_idws_proxy.security.IDCardType;
import dk.lansabex.dgws_idws_proxy.security.ProxyData;
import dk.lansabex.dgws_idws_proxy.security.RequestType;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IDWS and AUTO_DGWS_IDWS endpoints of the started proxy: the assertion is checked, the request
 * forwarded and the answer sent back in a signed IDWS envelope.
 */
public class IdwsIT {
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final KeyStore.PrivateKeyEntry sts = loadKey(ExampleRequests.TEST_STS_KEYSTORE);

    /**
     * The explicit constructor exists only so that the field initializer above may throw the
     * checked exceptions of loadKey.
     */
    public IdwsIT() throws Exception {
    }

    @Test
    public void forwardsTheAssertionsDataAndSignsTheAnswer() throws Exception {
        String request = idwsRequest(sts, "3", AUDIENCE);
        // The request is parsed here so that its MessageID and assertion ID can later be compared
        // with what the destination received.
        Document sent = ProxyClient.parse(request);
        ProxyClient response = send("/idws/echo", request);

        assertThat(response.status).isEqualTo(200);
        // The forwarded body must keep its payload but carry no mustUnderstand attribute.
        assertThat(response.echoed("body")).contains("Hello IDWS").doesNotContain("mustUnderstand");
        ProxyData data = response.proxyData();
        assertThat(data.getRequestType()).isEqualTo(RequestType.IDWS);
        assertThat(data.getMessageId()).isEqualTo(text(sent, WSA, "MessageID"));
        // The ID card ID in the proxy data is the ID attribute of the first saml:Assertion in the
        // sent request.
        assertThat(data.getIdCardID()).isEqualTo(((Element) sent.getElementsByTagNameNS(SAML, "Assertion").item(0)).getAttribute("ID"));
        assertThat(data.getIdCardIssuer()).isEqualTo("https://sts.example.dk");
        assertThat(data.getCprnr()).isEqualTo("2408631478");
        assertThat(data.getIdCardType()).isEqualTo(IDCardType.USER);
        assertThat(data.getAuthenticationLevel()).isEqualTo("3");

        Document answer = response.xml();
        // The answer relates to the request's MessageID, and the next line shows it carries a
        // fresh MessageID of its own.
        assertThat(text(answer, WSA, "RelatesTo")).isEqualTo(data.getMessageId());
        assertThat(text(answer, WSA, "MessageID")).isNotEqualTo(data.getMessageId());
        assertThat(text(answer, WSA, "Action")).isEqualTo("http://example.dk/Echo");
        assertThat(answer.getElementsByTagNameNS("urn:liberty:sb", "Framework").getLength()).isEqualTo(1);
        // This element comes from the destination's reply inside the signed envelope, and shows
        // that /idws/echo was forwarded to /destination/idws/echo.
        assertThat(text(answer, "urn:destination-stand-in", "path")).isEqualTo("/destination/idws/echo");

        // The ("*", "*") lookup walks every element. Each wsu:Id is marked as an ID attribute so
        // the signature's "#id" references can be resolved, which a parser does not do without a
        // schema.
        NodeList elements = answer.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.hasAttributeNS(WSU, "Id")) {
                element.setIdAttributeNS(WSU, "Id", true);
            }
        }
        // The public key comes from the same key store the proxy signs with, so a valid signature
        // ties the answer to that key.
        KeyStore signer = KeyStore.getInstance("PKCS12");
        try (FileInputStream stream = new FileInputStream("src/main/resources/idws-response-signer.p12")) {
            signer.load(stream, "changeit".toCharArray());
        }
        // The first Signature in document order is validated.
        DOMValidateContext context = new DOMValidateContext(signer.getCertificate("responsesigner").getPublicKey(),
                answer.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        assertThat(signature.validate(context)).isTrue();
        // The count matches the Body, the Timestamp and the three addressing headers (MessageID,
        // RelatesTo, Action) the answer carries, so any change in what gets signed shows up here.
        assertThat(signature.getSignedInfo().getReferences()).hasSize(5);
    }

    @Test
    public void autoDetectsDgwsAndIdws() throws Exception {
        Instant now = Instant.now();
        // This builds a system ID card at level 3, valid from now for one hour.
        String dgws = ExampleRequests.dgwsRequest(sts, "system", 3, now, now.plus(1, ChronoUnit.HOURS));
        assertThat(send("/auto/echo", dgws).proxyData().getRequestType()).isEqualTo(RequestType.DGWS);
        assertThat(send("/auto/echo", idwsRequest(sts, "3", AUDIENCE)).proxyData().getRequestType()).isEqualTo(RequestType.IDWS);

        // An envelope with an empty header is neither DGWS nor IDWS, so auto-detection answers
        // with a plain-text 500.
        ProxyClient neither = send("/auto/echo", "<soap:Envelope xmlns:soap=\"" + ProxyClient.SOAP + "\"><soap:Header/>"
                + "<soap:Body/></soap:Envelope>");
        assertThat(neither.status).isEqualTo(500);
        assertThat(neither.body).isEqualTo("Message could not be automatically detected as either DGWS or IDWS.");
    }

    @Test
    public void rejectsRequestsThatBreakTheRules() throws Exception {
        // Each case alters one part of a valid request and expects the fault string to start with
        // the matching message. The patterns rely on the wsa:, sbf: and saml: prefixes that
        // ExampleRequests writes.
        String request = idwsRequest(sts, "3", AUDIENCE);
        assertFault(request.replaceAll("<wsa:MessageID>.*?</wsa:MessageID>", ""), "Missing MessageID Header");
        assertFault(request.replaceAll("<sbf:Framework[^>]*/>", ""), "Missing Framework header");
        assertFault(request.replace("version=\"2.0\"", "version=\"1.0\""), "'1.0' is an unsupported Framework version");
        assertFault(request.replaceAll("<wsa:Action>.*?</wsa:Action>", ""), "Missing Action Header");
        // "(?s)" lets ".*" span line breaks, and being greedy it removes everything from the first
        // assertion start to the last assertion end.
        assertFault(request.replaceAll("(?s)<saml:Assertion.*</saml:Assertion>", ""), "No Assertion header found in request");
        assertFault(idwsRequest(sts, "3", "urn:somebody:else"), "The assertion must contain the service provider [" + AUDIENCE + "]");
        // Changing the cprnr after signing breaks the assertion's signature, so the request fails
        // verification.
        assertFault(request.replace(">2408631478<", ">0101010101<"), "Unable to verify message");
        assertFault(idwsRequest(sts, "2", AUDIENCE), "AssuranceLevel 3 required, but only level 2 found");
        assertFault(idwsRequest(sts, null, AUDIENCE), "AssuranceLevel 3 required, but level could not be determined");
        // An assertion signed with a key outside the proxy's trust gets its own fault.
        assertFault(idwsRequest(loadKey("src/test/resources/untrusted-sts.p12"), "3", AUDIENCE), "Assertion not signed by SOSI STS");
    }

    /**
     * Faults arrive as HTTP 500 with a SOAP 1.1 fault. Its faultcode and faultstring are
     * unqualified elements, hence the null namespace lookup. startsWith allows extra detail after
     * the expected message.
     */
    private void assertFault(String request, String cause) throws Exception {
        ProxyClient response = send("/idws/echo", request);
        assertThat(response.status).isEqualTo(500);
        assertThat(text(response.xml(), null, "faultcode")).isEqualTo("SOAP-ENV:Server");
        assertThat(response.faultString()).startsWith(cause);
    }
}
