/*
 * Integration tests of the proxy's non-IDWS behaviour against the running instance at
 * ProxyClient.PROXY. They cover the build report endpoints and the forwarding of plain and SOAP
 * traffic with the path rewritten for the destination. They also cover the audit record written
 * for a SOAP call, plain-text refusals for unconfigured paths and bad XML, and bypass outside
 * production. The version comes from the project.version system property, and the audit log is
 * read from logs/wsproxy-audit.log relative to the working directory, so both must match how the
 * build starts the proxy.
 */
package dk.lansabex.dgws_idws_proxy;

import static dk.lansabex.dgws_idws_proxy.ProxyClient.send;
import static org.assertj.core.api.Assertions.assertThat;

import dk.lansabex.dgws_idws_proxy.security.ProxyData;
import dk.lansabex.dgws_idws_proxy.security.RequestType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The proxy as started by the README, with the destination stand-in beside it.
 */
public class ProxyIT {
    /**
     * A minimal SOAP 1.1 request with an empty header. The refusal test strips the header to get
     * an envelope that auto-detection cannot classify.
     */
    private static final String SOAP_REQUEST = "<soap:Envelope xmlns:soap=\"" + ProxyClient.SOAP + "\"><soap:Header/>"
            + "<soap:Body><Echo xmlns=\"urn:example\">Hello</Echo></soap:Body></soap:Envelope>";

    @Test
    public void reportsTheBuild() throws Exception {
        // The build must pass project.version to the test JVM. If it is missing, the checks expect
        // "Build-Version: null" and a null body.
        String version = System.getProperty("project.version");
        ProxyClient isAlive = send("/proxy/isalive", null);
        assertThat(isAlive.status).isEqualTo(200);
        // Builder and date are checked only by prefix, since their values differ from build to
        // build.
        assertThat(isAlive.body).startsWith("200 OK").contains("Title: DGWS/IDWS proxy", "Build-Version: " + version,
                "Builder: ", "Build-Date: 20");
        assertThat(send("/proxy/version", null).body).isEqualTo(version);
    }

    @Test
    public void forwardsOtherUnchangedWithItsPathRewritten() throws Exception {
        // The body is not even XML, so it is forwarded without parsing. The destination sees
        // /other/some/thing as /destination/plain/some/thing.
        ProxyClient response = send("/other/some/thing", "not even xml");
        assertThat(response.status).isEqualTo(200);
        assertThat(response.echoed("path")).isEqualTo("/destination/plain/some/thing");
        assertThat(response.echoed("body")).isEqualTo("not even xml");
        // An empty element means the destination received no proxy data for this path.
        assertThat(response.echoed("proxyData")).isEmpty();
    }

    @Test
    public void forwardsSoapWithProxyDataAndAuditsTheCall() throws Exception {
        // The trailing arguments are one header name/value pair, and the proxy data is expected to
        // carry it as soapAction.
        ProxyClient response = send("/soap/echo", SOAP_REQUEST, "SOAPAction", "urn:example:Echo");
        assertThat(response.status).isEqualTo(200);
        assertThat(response.echoed("path")).isEqualTo("/destination/soap/echo");
        assertThat(response.echoed("body")).isEqualTo(SOAP_REQUEST);
        ProxyData proxyData = response.proxyData();
        assertThat(proxyData.getRequestType()).isEqualTo(RequestType.SOAP);
        assertThat(proxyData.getSoapAction()).isEqualTo("urn:example:Echo");

        // The record is written once the forwarded answer is complete, so it may follow the answer
        String record = "requestId=" + proxyData.getRequestId() + " requestTimestamp=";
        // Polls every 100 ms for up to 50 tries, about five seconds. The record starts with this
        // call's requestId, so lines from earlier runs cannot match.
        String audit = "";
        for (int tries = 0; tries < 50 && !audit.contains(record); tries++) {
            Thread.sleep(100);
            audit = new String(Files.readAllBytes(Paths.get("logs/wsproxy-audit.log")), StandardCharsets.UTF_8);
        }
        assertThat(audit).contains(record);
        // The search runs only from this record onward, so these fields must follow its requestId.
        assertThat(audit.substring(audit.indexOf(record))).contains("requestType=SOAP soapAction=urn:example:Echo durationOfCall=");
    }

    @Test
    public void refusesWhatItCannotHandle() throws Exception {
        ProxyClient unconfigured = send("/nowhere/echo", SOAP_REQUEST);
        assertThat(unconfigured.status).isEqualTo(500);
        // Configuration errors come back as plain text rather than as SOAP faults.
        assertThat(unconfigured.contentType).startsWith("text/plain");
        assertThat(unconfigured.body).isEqualTo("Endpoint /nowhere/echo not configured in Proxy");

        // Truncated XML cannot be parsed as SOAP and gets its own message.
        ProxyClient unparsable = send("/soap/echo", "<soap:Envelope");
        assertThat(unparsable.status).isEqualTo(500);
        assertThat(unparsable.body).isEqualTo("Request contained unparsable SOAP xml");

        ProxyClient headerless = send("/auto/echo", SOAP_REQUEST.replace("<soap:Header/>", ""));
        assertThat(headerless.body).isEqualTo("Message could not be automatically detected as either DGWS or IDWS.");
    }

    @Test
    public void bypassForwardsUncheckedOutsideProduction() throws Exception {
        // Bypass forwards to the destination without checks or proxy data; InProductionTest checks
        // that the same prefix is refused in production.
        ProxyClient response = send("/bypass/dgws/echo", SOAP_REQUEST);
        assertThat(response.status).isEqualTo(200);
        assertThat(response.echoed("path")).isEqualTo("/destination/dgws/echo");
        assertThat(response.echoed("proxyData")).isEmpty();
    }
}
