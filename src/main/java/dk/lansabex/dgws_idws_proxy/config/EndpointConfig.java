/*
 * One Endpoint element of the proxy configuration XML, tying a request-path regex to a RequestType
 * plus optional prefixes and a security level. Field access makes JAXB bind the annotated fields
 * directly, so the getters and setters serve only Java callers.
 */
package dk.lansabex.dgws_idws_proxy.config;

import dk.lansabex.dgws_idws_proxy.security.RequestType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Endpoint")
@XmlAccessorType(XmlAccessType.FIELD)
public class EndpointConfig implements Serializable {

  /**
   * The XML text must name a RequestType constant, which JAXB maps by enum name.
   */
  @XmlElement(name = "Type", required = true)
  private RequestType requestType;

  /**
   * Prepended to Pattern to form one regex in ProxyConfiguration.getEndpointConfig; when absent it
   * adds nothing.
   */
  @XmlElement(name = "InPrefix", required = false)
  private String inputPrefix;

  /**
   * Used with String.matches, so the combined regex must match the entire request path, not just a
   * part of it.
   */
  @XmlElement(name = "Pattern", required = true)
  private String pattern;

  @XmlElement(name = "OutPrefix", required = false)
  private String outputPrefix; // Optional

  @XmlElement(name = "SecurityLevel", required = false)
  private String securityLevel; // Optional

  public RequestType getRequestType() {
    return requestType;
  }

  public void setRequestType(RequestType requestType) {
    this.requestType = requestType;
  }

  public String getInputPrefix() {
    return inputPrefix;
  }

  public void setInputPrefix(String inputPrefix) {
    this.inputPrefix = inputPrefix;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getOutputPrefix() {
    return outputPrefix;
  }

  public void setOutputPrefix(String outputPrefix) {
    this.outputPrefix = outputPrefix;
  }

  public String getSecurityLevel() {
    return securityLevel;
  }

  public void setSecurityLevel(String securityLevel) {
    this.securityLevel = securityLevel;
  }
}
