/*
 * Integration tests that send DGWS requests to a running proxy's /dgws/echo endpoint and check
 * both what the echo destination received and the answer the proxy returned. Requests are built by
 * ExampleRequests and signed with the test STS key. The proxy data the destination saw is read
 * back through ProxyClient. The tests cover a valid user card end to end, a system card, and cards
 * that break the rules and must yield SOAP faults with the expected MedCom fault codes.
 */
package dk.lansabex.dgws_idws_proxy;

import static dk.lansabex.dgws_idws_proxy.ExampleRequests.dgwsRequest;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.loadKey;
import static dk.lansabex.dgws_idws_proxy.ProxyClient.MEDCOM;
import static dk.lansabex.dgws_idws_proxy.ProxyClient.send;
import static dk.lansabex.dgws_idws_proxy.ProxyClient.text;
import static org.assertj.core.api.Assertions.assertThat;

import dk.lansabex.dgws_idws_proxy.security.IDCardType;
import dk.lansabex.dgws_idws_proxy.security.ProxyData;
import dk.lansabex.dgws_idws_proxy.security.RequestType;

import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * DGWS endpoints of the started proxy: the SOSI ID card is checked, the request forwarded and the
 * DGWS headers added to the answer.
 */
public class DgwsIT {
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /**
     * JUnit 4 creates a new instance for each test method, so each test loads the key again and
     * gets its own now.
     */
    private final KeyStore.PrivateKeyEntry sts = loadKey(ExampleRequests.TEST_STS_KEYSTORE);
    private final Instant now = Instant.now();
    /**
     * An eight-hour validity window starting at now, used by the accepted cases; the expired case
     * builds its own window.
     */
    private final Instant later = now.plus(8, ChronoUnit.HOURS);

    public DgwsIT() throws Exception {
    }

    @Test
    public void forwardsAUserCardsDataAndAddsTheDgwsHeaders() throws Exception {
        String request = dgwsRequest(sts, "user", 4, now, later);
        Document sent = ProxyClient.parse(request);
        ProxyClient response = send("/dgws/echo", request);

        assertThat(response.status).isEqualTo(200);
        // The destination sees the request path under /destination with the rest of the path kept.
        assertThat(response.echoed("path")).isEqualTo("/destination/dgws/echo");
        ProxyData data = response.proxyData();
        assertThat(data.getRequestType()).isEqualTo(RequestType.DGWS);
        // Message and flow ids must match the MedCom header of the request exactly as it was sent.
        assertThat(data.getMessageId()).isEqualTo(text(sent, MEDCOM, "MessageID"));
        assertThat(data.getFlowId()).isEqualTo(text(sent, MEDCOM, "FlowID"));
        assertThat(data.getIdCardType()).isEqualTo(IDCardType.USER);
        assertThat(data.getIdCardIssuer()).isEqualTo("TESTSTS");
        assertThat(data.getAuthenticationLevel()).isEqualTo("4");
        assertThat(data.getIdCardID()).isNotEmpty();
        // These are the values of the UserLog statement that ExampleRequests writes for a user
        // card, listed in the order of the getters.
        assertThat(new String[] {data.getCprnr(), data.getGivenName(), data.getSurName(), data.getEmailAddress(),
                data.getRole(), data.getAuthorizationCode(), data.getOccupation()})
                .containsExactly("2408631478", "Amaja Christiansen", "Berggren", "amaja@example.dk", "7170", "ZXCVB", "L\u00e6ge");
        assertThat(new String[] {data.getItSystemName(), data.getCareProviderID(), data.getCareProviderName(),
                data.getCareProviderType()})
                .containsExactly("Example System", "25520041", "Example Care", "medcom:cvrnumber");

        Document answer = response.xml();
        // Created must be a UTC timestamp in whole seconds: a four-digit year, month, day, time to
        // the second, then Z, with no fraction.
        assertThat(text(answer, WSU, "Created")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ");
        assertThat(text(answer, MEDCOM, "FlowStatus")).isEqualTo("flow_finalized_succesfully");
        // The answer links back through InResponseToMessageID and keeps the flow id, but carries a
        // new MessageID of its own.
        assertThat(text(answer, MEDCOM, "InResponseToMessageID")).isEqualTo(data.getMessageId());
        assertThat(text(answer, MEDCOM, "FlowID")).isEqualTo(data.getFlowId());
        assertThat(text(answer, MEDCOM, "MessageID")).isNotEmpty().isNotEqualTo(data.getMessageId());
    }

    @Test
    public void forwardsASystemCard() throws Exception {
        ProxyClient response = send("/dgws/echo", dgwsRequest(sts, "system", 3, now, later));
        assertThat(response.status).isEqualTo(200);
        assertThat(response.proxyData().getIdCardType()).isEqualTo(IDCardType.SYSTEM);
        // A system card has no UserLog statement, so no CPR number reaches the destination.
        assertThat(response.proxyData().getCprnr()).isNull();
    }

    @Test
    public void rejectsCardsThatBreakTheRules() throws Exception {
        // Changing text inside the signed assertion after signing breaks the digest, so the
        // signature check fails.
        assertFault(dgwsRequest(sts, "user", 4, now, later).replace("Berggren", "Hansen"), "invalid_signature");
        // The window ended a minute before now, so the card is expired.
        assertFault(dgwsRequest(sts, "user", 4, now.minus(10, ChronoUnit.HOURS), now.minusSeconds(60)), "expired_idcard");
        // A user card at level 3 and a system card at level 2 are expected to fail the level
        // check, while forwardsASystemCard shows a system card at level 3 passing.
        assertFault(dgwsRequest(sts, "user", 3, now, later), "security_level_failed");
        assertFault(dgwsRequest(sts, "system", 2, now, later), "security_level_failed");
        // A key store whose STS the proxy does not trust. Here the test expects no MedCom
        // FaultCode text and only the generic fault string.
        KeyStore.PrivateKeyEntry untrusted = loadKey("src/test/resources/untrusted-sts.p12");
        assertThat(assertFault(dgwsRequest(untrusted, "system", 3, now, later), null).faultString())
                .isEqualTo("Unable to process SOSI ID card");
    }

    /**
     * Every fault must be HTTP 500 with faultcode Server, repeat the request's MessageID in
     * InResponseToMessageID, and carry a wsu:Created. The response is returned so callers can
     * check more.
     */
    private ProxyClient assertFault(String request, String faultCode) throws Exception {
        ProxyClient response = send("/dgws/echo", request);
        assertThat(response.status).isEqualTo(500);
        Document fault = response.xml();
        // faultcode is looked up without a namespace because the Fault binding writes its children
        // unqualified.
        assertThat(text(fault, null, "faultcode")).isEqualTo("Server");
        assertThat(text(fault, MEDCOM, "FaultCode")).isEqualTo(faultCode);
        assertThat(text(fault, MEDCOM, "InResponseToMessageID")).isEqualTo(text(ProxyClient.parse(request), MEDCOM, "MessageID"));
        assertThat(text(fault, WSU, "Created")).isNotNull();
        return response;
    }
}
