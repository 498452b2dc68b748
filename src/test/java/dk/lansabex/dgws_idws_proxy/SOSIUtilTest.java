/*
 * Unit tests of DGWS ID card validation in SOSIUtil, with requests built by ExampleRequests and
 * passed in as SAAJ messages. The first test pins which card issuers are accepted under three
 * combinations of the two constructor flags. The second shows that a user card whose occupation
 * holds a non-ASCII letter still validates under a Latin-1 default charset. Validation writes its
 * results into the ProxyData passed to it.
 */
package dk.lansabex.dgws_idws_proxy;

import static dk.lansabex.dgws_idws_proxy.ExampleRequests.TEST_STS_KEYSTORE;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.dgwsRequest;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.loadKey;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.fail;

import dk.lansabex.dgws_idws_proxy.exception.SOSIException;
import dk.lansabex.dgws_idws_proxy.security.IDCardType;
import dk.lansabex.dgws_idws_proxy.security.ProxyData;
import dk.lansabex.dgws_idws_proxy.security.RequestType;
import dk.lansabex.dgws_idws_proxy.security.SOSIUtil;

import java.time.Instant;

import org.junit.Test;

public class SOSIUtilTest {

    @Test
    public void theFederationDependsOnTheMode() throws Exception {
        Instant now = Instant.now();
        // The card is signed with a key store outside the test federation and is valid from now
        // for one hour.
        String untrustedCard = dgwsRequest(loadKey("src/test/resources/untrusted-sts.p12"), "system", 3, now, now.plusSeconds(3600));
        // Flags (false, false) reject this card and (false, true) accept it; below, (true, true)
        // rejects a card from the test STS.
        assertRejected(new SOSIUtil(false, false), untrustedCard);

        ProxyData data = new ProxyData(RequestType.DGWS);
        new SOSIUtil(false, true).validateDGWS(ProxyClient.soapMessage(untrustedCard), 3, data);
        // SYSTEM follows from the card being built as a "system" card.
        assertThat(data.getIdCardType()).isEqualTo(IDCardType.SYSTEM);

        String testCard = dgwsRequest(loadKey(TEST_STS_KEYSTORE), "system", 3, now, now.plusSeconds(3600));
        assertRejected(new SOSIUtil(true, true), testCard);
    }

    @Test
    public void nationalCharactersKeepTheSignatureValid() throws Exception {
        // The unit tests run with a Latin-1 default charset (see the pom), as a server may
        Instant now = Instant.now();
        // This is a user card at level 4, validated below with level 4 required.
        String userCard = dgwsRequest(loadKey(TEST_STS_KEYSTORE), "user", 4, now, now.plusSeconds(3600));
        ProxyData data = new ProxyData(RequestType.DGWS);
        new SOSIUtil(false, false).validateDGWS(ProxyClient.soapMessage(userCard), 4, data);
        // Reading back "Læge" shows the occupation came through with its æ intact.
        assertThat(data.getOccupation()).isEqualTo("L\u00e6ge");
    }

    private void assertRejected(SOSIUtil sosiUtil, String request) throws Exception {
        try {
            // A null level is passed, and only the generic message is compared, so the exact cause
            // of rejection is not checked here.
            sosiUtil.validateDGWS(ProxyClient.soapMessage(request), null, new ProxyData(RequestType.DGWS));
            fail("The card was accepted");
        } catch (SOSIException e) {
            assertThat(e.getMessage()).isEqualTo("Unable to process SOSI ID card");
        }
    }
}
