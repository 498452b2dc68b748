/*
 * Captures in memory whatever a downstream servlet writes to the response body, so the caller can
 * parse it as a SOAP message and then write a replacement to the real client stream. The real
 * output stream is taken in the constructor, before any capture stream is handed out, and only
 * sendSOAPResponse writes to it.
 */
package dk.lansabex.dgws_idws_proxy.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class ProxyHttpServletResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Receives every byte the wrapped servlet writes. It is never reset, so successive writes
     * accumulate.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private ServletOutputStream outputStream;

    public ProxyHttpServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        this.outputStream = super.getOutputStream();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Each call returns a new stream object, but all of them write into the same buffer. Only
        // the single-byte write is overridden, and the inherited bulk writes route through it.
        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                // Not implemented
            }

            public void write(int b) throws IOException {
                baos.write(b);
            }
        };
    }

    /**
     * The buffer is decoded as UTF-8, re-encoded, and parsed with no MIME headers by the default
     * SAAJ message factory.
     */
    public SOAPMessage getSOAPResponse() throws IOException, SOAPException {
        String writtenContent = baos.toString(StandardCharsets.UTF_8.name());
        InputStream stream = new ByteArrayInputStream(writtenContent.getBytes(StandardCharsets.UTF_8.name()));
        return MessageFactory.newInstance().createMessage(null, stream);
    }

    public void sendSOAPResponse(SOAPMessage soapMessage) throws IOException, SOAPException {
        if (outputStream != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            soapMessage.writeTo(baos);
            byte[] xmlBytes = baos.toByteArray();
            // The length is set from the newly serialized bytes, so the client gets the size of
            // the replacement message, not the size the downstream servlet wrote.
            this.setContentLength(xmlBytes.length);
            outputStream.write(xmlBytes);
            outputStream.flush();
        }
    }
}
