/*
 * Unit tests for the IDWS classes of the security package, run without a started proxy. One test
 * checks that an assertion issued for another audience still yields proxy data with the flags
 * given to IDWSUtil here. The other checks that IDWSResponseSigner can load its PKCS12 key store
 * through a class loader that sees only a jar, and still puts one XML signature into a response
 * built from a real request. Requests come from ExampleRequests, signed with the test key store,
 * and ProxyClient.soapMessage turns them into SAAJ messages.
 */
package dk.lansabex.dgws_idws_proxy;

import static dk.lansabex.dgws_idws_proxy.ExampleRequests.AUDIENCE;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.TEST_STS_KEYSTORE;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.idwsRequest;
import static dk.lansabex.dgws_idws_proxy.ExampleRequests.loadKey;
import static org.assertj.core.api.Assertions.assertThat;

import dk.itst.oiosaml.common.SAMLUtil;
import dk.itst.oiosaml.trust.OIOSoapEnvelope;
import dk.itst.oiosaml.trust.SigningPolicy;
import dk.lansabex.dgws_idws_proxy.security.IDWSResponseSigner;
import dk.lansabex.dgws_idws_proxy.security.IDWSUtil;
import dk.lansabex.dgws_idws_proxy.security.ProxyData;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.DefaultBootstrap;
import org.opensaml.ws.soap.soap11.Envelope;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;

public class IDWSUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theAudienceRestrictionCanBeSkipped() throws Exception {
        // The assertion names urn:somebody:else as its audience, not the AUDIENCE the validator is
        // given below, so this passes only when the audience check is off in this configuration.
        // IdwsIT sends the same request to the running proxy and gets a fault.
        String request = idwsRequest(loadKey(TEST_STS_KEYSTORE), "3", "urn:somebody:else");
        ProxyData data = new IDWSUtil(false, false, AUDIENCE, true).validateIDWSSecurity(ProxyClient.soapMessage(request));
        // The cprnr can only be read from the assertion after validation has gone all the way
        // through to data extraction.
        assertThat(data.getCprnr()).isEqualTo("2408631478");
    }

    @Test
    public void theResponseSignerKeyStoreMayLieInsideAnArchive() throws Exception {
        // The signer key store is copied into a jar in a temporary folder, so it can be reached
        // only as a jar entry and not as a file on disk.
        File archive = folder.newFile("signer.jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive))) {
            jar.putNextEntry(new JarEntry("signer.p12"));
            jar.write(Files.readAllBytes(Paths.get("src/main/resources/idws-response-signer.p12")));
        }
        // With a null parent the loader sees only the jar, so signer.p12 cannot be found anywhere
        // else on the test class path.
        ClassLoader loader = new URLClassLoader(new URL[] { archive.toURI().toURL() }, null);
        IDWSResponseSigner signer = new IDWSResponseSigner(new ClassPathResource("signer.p12", loader), "changeit",
                "responsesigner", "PKCS12");

        // OpenSAML must be bootstrapped before any XMLObject is unmarshalled or built, because the
        // builders and unmarshallers come from its global configuration.
        DefaultBootstrap.bootstrap();
        SigningPolicy signingPolicy = new SigningPolicy(true);
        Envelope request = (Envelope) SAMLUtil.unmarshallElement(ProxyClient.soapMessage(
                idwsRequest(loadKey(TEST_STS_KEYSTORE), "3", AUDIENCE)).getSOAPPart().getEnvelope());
        OIOSoapEnvelope response = OIOSoapEnvelope.buildResponse(signingPolicy, new OIOSoapEnvelope(request));
        Document signed = signer.signResponse((Envelope) response.getXMLObject(), signingPolicy);
        // Exactly one Signature element is expected in the signed document.
        assertThat(signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength()).isEqualTo(1);
    }
}
