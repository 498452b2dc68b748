/*
 * Root of the ProxyConfiguration XML document, which ProxyConfiguration unmarshals once at startup
 * and then queries for the destination context and endpoints.
 */
package dk.lansabex.dgws_idws_proxy.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ProxyConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProxyConfig implements Serializable {

  @XmlElement(name = "DestinationContext", required = true)
  private String destinationContext;

  /**
   * Endpoint elements sit inside an Endpoints wrapper, and the list keeps document order, which is
   * the order getEndpointConfig tests them, with the first match winning.
   */
  @XmlElementWrapper(name="Endpoints")
  @XmlElement(name="Endpoint")
  private List<EndpointConfig> endpoints;

  public String getDestinationContext() {
    return destinationContext;
  }

  public void setDestinationContext(String destinationContext) {
    this.destinationContext = destinationContext;
  }

  public List<EndpointConfig> getEndpoints() {
    return endpoints;
  }

  public void setEndpoints(List<EndpointConfig> endpoints) {
    this.endpoints = endpoints;
  }
}
