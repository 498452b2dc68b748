/*
 * JAXB binding of the SOAP Header inside a fault envelope, holding the WS-Security element
 * followed by the MedCom DGWS header, in the order propOrder fixes. Both fields use element
 * references, so each is written under its own root element name and namespace, and a field left
 * null is omitted.
 */
package dk.lansabex.dgws_idws_proxy.soapfault;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * SOAP 1.1 Header of a fault; DGWS faults carry the Security and MedCom headers, others none.
 */
@XmlType(name = "FaultHeader", namespace = "http://schemas.xmlsoap.org/soap/envelope/", propOrder = {"security", "medcomHeader"})
@XmlAccessorType(XmlAccessType.FIELD)
public class FaultHeader {

    @XmlElementRef
    private Security security;

    @XmlElementRef
    private Header medcomHeader;

    public void setSecurity(Security security) {
        this.security = security;
    }

    public void setMedcomHeader(Header medcomHeader) {
        this.medcomHeader = medcomHeader;
    }
}
