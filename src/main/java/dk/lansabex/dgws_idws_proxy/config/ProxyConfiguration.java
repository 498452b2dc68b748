/*
 * Loads this deployment's endpoint table once at startup and answers lookups against it
 * afterwards. The file name comes from the servlet context path. The file is read from the
 * configured directory when ApplicationProperties supplies one, otherwise from the classpath, and
 * is unmarshalled with JAXB into a ProxyConfig. Any failure to find or parse it throws
 * ProxyException out of init, which stops the bean from being created. getEndpointConfig then maps
 * a request path to the first matching endpoint.
 */
package dk.lansabex.dgws_idws_proxy.config;

import dk.lansabex.dgws_idws_proxy.exception.ProxyException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProxyConfiguration {
  private static final Logger log = LogManager.getLogger(ProxyConfiguration.class);

  @Autowired
  private ServletContext servletContext;

  @Autowired
  private ApplicationProperties applicationProperties;

  private ProxyConfig proxyConfig;

  @PostConstruct
  private void init() throws ProxyException {
    String contextPath = servletContext.getContextPath();
    log.info("ContextPath: " + contextPath);
    // A root deployment has an empty context path, so "/example" is used to give a usable file
    // name.
    if ( contextPath == null || contextPath.isEmpty() )
      contextPath = "/example";

    // Every slash is removed: context "/foo" gives proxyconfig-foo.xml, and "/a/b" gives
    // proxyconfig-ab.xml.
    String filename = "proxyconfig-" + contextPath.replaceAll("/", "") + ".xml";
    InputStream is;
    // A missing file in a configured directory fails at once here, while a classpath miss returns
    // null and is reported at the final else.
    if ( applicationProperties.wsproxyConfigDir != null ){
        filename = applicationProperties.wsproxyConfigDir + "/" + filename;

        log.info("Loading configuration file " + filename);

        try {
          is = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
          throw new ProxyException("Configuration file " + filename + " not found");
        }
    } else {
      // Load the configuration from the classpath
      log.info("Loading configuration file " + filename + " as resource");
      is = this.getClass().getClassLoader().getResourceAsStream(filename);
    }

    if ( is != null ){
      try {
        JAXBContext jaxbContext = JAXBContext.newInstance(ProxyConfig.class);
        proxyConfig = (ProxyConfig) jaxbContext.createUnmarshaller().unmarshal(is);
        log.info("ProxyConfiguration: " + proxyConfig);
      } catch (JAXBException e) {
        throw new ProxyException("Error loading configuration file " + filename, e);
      } finally {
        // The stream is closed whether or not unmarshalling succeeded, and a failure to close is
        // ignored because reading has already finished.
        try {
          is.close();
        } catch (IOException e) { }
      }
    } else {
      throw new ProxyException("Error loading configuration file " + filename);
    }
  }

  /**
   * Returns the first endpoint, in file order, whose InPrefix plus Pattern matches the whole path,
   * or null if none matches; for example, InPrefix "/api" with Pattern "/.*" matches "/api/x" but
   * not "/x".
   */
  public EndpointConfig getEndpointConfig(String path){
    for ( EndpointConfig e : proxyConfig.getEndpoints() ){
      // A missing InPrefix adds nothing to the regex.
      if ( path.matches((e.getInputPrefix() != null ? e.getInputPrefix() : "") + e.getPattern()) )
        return e;
    }
    return null;
  }

  public String getDestinationContext(){
    return proxyConfig.getDestinationContext();
  }
}
