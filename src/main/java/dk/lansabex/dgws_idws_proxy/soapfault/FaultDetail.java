/*
 * JAXB mapping of a SOAP fault's detail element that carries one optional FaultCode child in the
 * DGWS namespace. Because of field access, JAXB binds the package-private field rather than the
 * getters. toString renders e.g. FaultDetail{faultCode='x'}.
 */
package dk.lansabex.dgws_idws_proxy.soapfault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "detail")
@XmlAccessorType(XmlAccessType.FIELD)
public class FaultDetail {

    @XmlElement(name="FaultCode", namespace = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd")
    String faultCode;

    public FaultDetail() {
    }

    public FaultDetail(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    @Override
    public String toString() {
        return "FaultDetail{" +
                "faultCode='" + faultCode + '\'' +
                '}';
    }
}
