/*
 * JAXB binding for the SOAP 1.1 Envelope of a fault response, marshalled with the context that
 * MarshallerFactory builds. The Body is required and is set through the constructor. The Header is
 * optional: when setHeader is never called, the field stays null and no Header element is written.
 */
package dk.lansabex.dgws_idws_proxy.soapfault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.1 Envelope of a fault response.
 */
@XmlRootElement(name = "Envelope", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
@XmlType(name = "FaultEnvelope", namespace = "http://schemas.xmlsoap.org/soap/envelope/", propOrder = {"header", "body"})
@XmlAccessorType(XmlAccessType.FIELD)
public class FaultEnvelope {

    @XmlElement(name = "Header", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    private FaultHeader header;

    @XmlElement(name = "Body", namespace = "http://schemas.xmlsoap.org/soap/envelope/", required = true)
    private FaultBody body;

    // This no-argument constructor is the one JAXB uses.
    public FaultEnvelope() { }

    public FaultEnvelope(FaultBody body) {
        this.body = body;
    }

    public void setHeader(FaultHeader header) {
        this.header = header;
    }
}
