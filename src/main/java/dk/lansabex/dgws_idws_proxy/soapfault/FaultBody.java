/*
 * JAXB mapping of a SOAP 1.1 Body that holds one required Fault element, both in the SOAP envelope
 * namespace. The no-argument constructor is what JAXB needs, and the one-argument constructor
 * builds a filled body directly.
 */
package dk.lansabex.dgws_idws_proxy.soapfault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FaultBody", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
@XmlAccessorType(XmlAccessType.FIELD)
public class FaultBody {

    @XmlElement(name="Fault", namespace = "http://schemas.xmlsoap.org/soap/envelope/", required = true)
    private Fault fault;

    public FaultBody() { }

    public FaultBody(Fault fault) {
        this.fault = fault;
    }

    public Fault getFault() {
        return fault;
    }

    public void setFault(Fault fault) {
        this.fault = fault;
    }
}
