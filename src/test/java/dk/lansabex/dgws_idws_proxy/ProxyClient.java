/*
 * HTTP and XML helper shared by the tests. send posts a body to the proxy and keeps the status,
 * content type and full response text as an immutable value. The other methods parse that text
 * namespace-aware and pick out single elements, mostly those the echoing destination put into its
 * reply. proxyData turns the serialized proxy data back into a ProxyData. soapMessage builds a
 * SAAJ message for unit tests without any HTTP.
 */
package dk.lansabex.dgws_idws_proxy;

import dk.lansabex.dgws_idws_proxy.security.ProxyData;
import dk.lansabex.dgws_idws_proxy.util.ProxyUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.springframework.util.StreamUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Sends requests to the proxy started by the build (jetty:deploy-war, as the README's start command
 * does) and reads what the destination stand-in echoed.
 */
class ProxyClient {
    static final String PROXY = "http://localhost:8080/example";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";

    final int status;
    final String contentType;
    final String body;

    private ProxyClient(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * Headers are name/value pairs in turn, so an odd count throws on the last name. A null body
     * sends nothing and leaves HttpURLConnection's default GET; with a body, setDoOutput makes the
     * request a POST.
     */
    static ProxyClient send(String path, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PROXY + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for status 400 and above, so the error stream is read instead;
        // this is how 500 bodies and faults reach the assertions.
        InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new ProxyClient(connection.getResponseCode(), connection.getContentType(),
                StreamUtils.copyToString(input, StandardCharsets.UTF_8));
    }

    Document xml() throws Exception {
        return parse(body);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, because every lookup here uses getElementsByTagNameNS.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the text of the first matching element, or null when there is none. A null namespace
     * matches only unqualified elements, and "*" matches any namespace.
     */
    static String text(Document document, String namespace, String localName) {
        NodeList nodes = document.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * The element that the destination stand-in filled from the request it received.
     */
    String echoed(String element) throws Exception {
        return text(xml(), "urn:destination-stand-in", element);
    }

    static SOAPMessage soapMessage(String xml) throws Exception {
        return MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The destination returns the proxy data it received, serialized, in its proxyData element,
     * and ProxyUtil.deserialize rebuilds the object from it.
     */
    ProxyData proxyData() throws Exception {
        return ProxyUtil.deserialize(echoed("proxyData"));
    }

    String faultString() throws Exception {
        // In SOAP 1.1 faultstring is unqualified, so it is looked up with a null namespace.
        return text(xml(), null, "faultstring");
    }
}
