/*
 * Wraps an incoming servlet request so that its body can be read any number of times and extra
 * headers can be layered over the original ones before the request is passed on. The constructor
 * reads the whole body into memory, and getInputStream and getReader each start a fresh stream
 * over that buffer. Headers added with addProxyHeader win over request headers of the same name,
 * compared case-insensitively, in getHeader, getHeaders and getHeaderNames.
 * clearMustUnderstandAttribute replaces the buffer, so only streams opened after it see the
 * changed body.
 */
package dk.lansabex.dgws_idws_proxy.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.util.StreamUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Buffers the request body so it can be read more than once, and adds the proxy's own headers for
 * the destination the request is forwarded to.
 */
public class ProxyHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final String SOAP11_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    private byte[] body;
    private final Map<String, String> proxyHeaders = new LinkedHashMap<>();

    public ProxyHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The original stream is fully consumed here, so from then on every read of the body has
        // to go through this wrapper.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call starts at byte zero of the current buffer, independent of any stream handed
        // out earlier.
        final ByteArrayInputStream stream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // The stream reports finished once every buffered byte has been read, and at once
                // for an empty body.
                return stream.available() == 0;
            }

            @Override
            public boolean isReady() {
                // All data is already in memory, so a read never blocks.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Not implemented
            }

            @Override
            public int read() {
                // Returns -1 after the last byte, as the InputStream contract requires.
                return stream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Decodes with the request's declared charset and falls back to UTF-8 when none is
        // declared.
        String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : StandardCharsets.UTF_8.name();
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), encoding));
    }

    public void addProxyHeader(String name, String value) {
        // Keys keep the caller's spelling. The same name with the same case replaces the value,
        // while a different case adds a second key; lookups then find whichever of the two was
        // added first.
        proxyHeaders.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        String key = findProxyHeader(name);
        // A proxy header fully replaces an original header of the same name, whatever its case.
        return key != null ? proxyHeaders.get(key) : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String key = findProxyHeader(name);
        // A proxy header has exactly one value, so it hides every value the original request had
        // under that name.
        return key != null ? Collections.enumeration(Collections.singletonList(proxyHeaders.get(key))) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Proxy header names come first, followed by original names that no proxy header shadows.
        // For example, proxy X-A with originals x-a and Host lists X-A, then Host.
        List<String> names = new ArrayList<>(proxyHeaders.keySet());
        for (String name : Collections.list(super.getHeaderNames())) {
            if (findProxyHeader(name) == null) {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }

    /**
     * A linear scan keeps the case-insensitive match without changing how the keys are stored, and
     * returns null when no key matches.
     */
    private String findProxyHeader(String name) {
        for (String key : proxyHeaders.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Removes the SOAP 1.1 mustUnderstand attributes from the buffered body.
     */
    public void clearMustUnderstandAttribute() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the attribute can be matched by the SOAP 1.1 namespace
        // and not by its prefix.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        // The wildcard namespace and local name select every element in document order, including
        // elements without a namespace.
        NodeList elements = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elements.getLength(); i++) {
            ((Element) elements.item(i)).removeAttributeNS(SOAP11_NAMESPACE, "mustUnderstand");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transform writes the edited DOM back to bytes. These bytes replace the
        // buffer, so getInputStream and getReader return the cleaned body afterwards.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        body = out.toByteArray();
    }
}
