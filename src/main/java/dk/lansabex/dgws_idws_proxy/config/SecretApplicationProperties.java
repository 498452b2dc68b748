/*
 * Keeps the response-signer keystore password apart from ApplicationProperties, and toString
 * returns fixed text, so the startup log line never contains the password.
 */
package dk.lansabex.dgws_idws_proxy.config;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SecretApplicationProperties {
  private static final Logger log = LogManager.getLogger(SecretApplicationProperties.class);

  /**
   * No default is given, so startup fails if this property cannot be resolved.
   */
  @Value("${idws.responseSignerKeystore.password}")
  public String idwsResponseSignerKeyStorePassword;

  @PostConstruct
  public void init() {
    log.info(toString()); // Values stay hidden in the log
  }

  @Override
  public String toString() {
    return "SecretApplicationProperties{HIDDEN}";
  }
}
