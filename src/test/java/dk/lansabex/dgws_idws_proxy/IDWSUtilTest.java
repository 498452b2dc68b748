package dk.lansabex.dgws_idws_proxy;

import static dk.lansabex.dgws_idws_proxy.ExampleRequests.AUDIENCE;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.idwsRequest;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.loadKey;
import static org.assertj.core.api.Assertions.assertThat;


import dk.lansabex.dgws_idws_proxy.security.IDWSUtil;
import dk.lansabex.dgws_idws_proxy.security.ProxyData;

import org.junit.Test;

public class IDWSUtilTest {

    @Test
    public void theAudienceRestrictionCanBeSkipped() throws Exception {
        String request = idwsRequest(loadKey("stubs/sosi-seal/test-sts.p12"), "3", "urn:somebody:else");
        ProxyData data = new IDWSUtil(false, false, AUDIENCE, true).validateIDWSSecurity(ProxyClient.soapMessage(request));
        assertThat(data.getCprnr()).isEqualTo("2408631478");
    }
}
