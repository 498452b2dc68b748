/*
 * Commons Pool factory that creates a new JAXB Unmarshaller each time the pool asks for an object.
 * All of these unmarshallers come from one JAXBContext bound to the DGWS Header and String
 * classes.
 */
package dk.lansabex.dgws_idws_proxy.util;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class UnmarshallerFactory extends BasePoolableObjectFactory {

    private static JAXBContext jaxbContext;

    @Override
    public Object makeObject() throws Exception {
        return getUnmarshaller(getJAXBContext());
    }

    private Unmarshaller getUnmarshaller(JAXBContext jaxbContext) throws JAXBException {
        return jaxbContext.createUnmarshaller();
    }

    private JAXBContext getJAXBContext() throws JAXBException {
        // The context is built lazily on first use and then kept in a static field shared by every
        // factory instance.
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(Header.class, String.class);
        }
        return jaxbContext;
    }
}
