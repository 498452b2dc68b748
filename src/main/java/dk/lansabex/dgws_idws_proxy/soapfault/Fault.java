package dk.lansabex.dgws_idws_proxy.soapfault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SOAP 1.1 Fault; its children are unqualified, and the detail is left out when no DGWS fault code
 * is given.
 */
@XmlType(name = "Fault", propOrder = {"faultCode", "faultString", "detail"})
@XmlAccessorType(XmlAccessType.FIELD)
public class Fault {

    @XmlElement(name = "faultcode", required = true)
    private String faultCode;

    @XmlElement(name = "faultstring", required = true)
    private String faultString;

    @XmlElement(name = "detail")
    private FaultDetail detail;

    public Fault() { }

    public Fault(String message, String detail) {
        this.faultString = message;
        if (detail != null) {
            this.detail = new FaultDetail(detail);
        }
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }
}
