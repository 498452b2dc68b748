/*
 * Object factory for a commons-pool pool of JAXB marshallers. Every marshaller comes from a single
 * JAXBContext, held in a static field shared by all factory instances and built on the first
 * makeObject call.
 */
package dk.lansabex.dgws_idws_proxy.util;

import dk.lansabex.dgws_idws_proxy.soapfault.FaultEnvelope;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * Pool factory that hands out JAXB marshallers for SOAP faults and the DGWS response headers.
 */
public class MarshallerFactory extends BasePoolableObjectFactory {

    private static JAXBContext jaxbContext;

    @Override
    public Object makeObject() throws Exception {
        return getJAXBContext().createMarshaller();
    }

    private JAXBContext getJAXBContext() throws JAXBException {
        if (jaxbContext == null) {
            // The context lists Security and Header because FaultHeader refers to them by element
            // reference, and JAXB marshals only classes the context knows.
            jaxbContext = JAXBContext.newInstance(FaultEnvelope.class, Security.class, Header.class);
        }
        return jaxbContext;
    }
}
