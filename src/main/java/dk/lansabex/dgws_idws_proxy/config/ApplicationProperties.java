/*
 * Spring bean exposing deployment settings as public fields that other beans read directly, filled
 * from property placeholders before init runs. After injection, init checks the
 * jboss.server.base.dir system property to detect WildFly and resolves the directory holding
 * per-context configuration files. That directory comes from the wsproxy.configuration.dir system
 * property when set, or otherwise from WildFly's configuration folder. ProxyConfiguration reads
 * the result, and init logs every value through toString.
 */
package dk.lansabex.dgws_idws_proxy.config;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ApplicationProperties {
  private static final Logger log = LogManager.getLogger(ApplicationProperties.class);

  /**
   * None of these placeholders has a default, so any property missing from the environment makes
   * Spring fail to create this bean at startup.
   */
  @Value("${isProduction}")
  public boolean isProduction;

  @Value("${ignoreInvalidIdcardInTestMode}")
  public boolean ignoreInvalidIdcardInTestMode;

  @Value("${idws.audienceRestriction.canSkip}")
  public boolean idwsCanSkipAudienceRestriction;

  @Value("${idws.audienceRestriction.acceptedURI}")
  public String idwsAcceptedAudienceURI;

  @Value("${idws.requestTransformation.clearMustUnderstand}")
  public boolean idwsClearMustunderstand;

  /**
   * Spring converts the property string into a Resource, so a location prefix such as classpath:
   * or file: chooses where the keystore is read from.
   */
  @Value("${idws.responseSignerKeystore.location}")
  public Resource idwsResponseSignerKeyStoreLocation;

  @Value("${idws.responseSignerKeystore.alias}")
  public String idwsResponseSignerKeyStoreAlias;

  @Value("${idws.responseSignerKeystore.type}")
  public String idwsResponseSignerKeyStoreType;

  private boolean isWildfly;

  private String wildflyBaseDir;

  /**
   * Stays null when neither the system property nor WildFly is present, in which case
   * ProxyConfiguration loads its file from the classpath.
   */
  public String wsproxyConfigDir;

  @PostConstruct
  public void init() {
    wildflyBaseDir = System.getProperty("jboss.server.base.dir");
    isWildfly = wildflyBaseDir != null;

    // Fall back to the WildFly configuration directory when no explicit directory is set
    wsproxyConfigDir = System.getProperty("wsproxy.configuration.dir");
    // An explicit wsproxy.configuration.dir always wins; only without it does a base dir of
    // /opt/wf/standalone give /opt/wf/standalone/configuration.
    if ( wsproxyConfigDir == null && wildflyBaseDir != null ){
      wsproxyConfigDir = wildflyBaseDir + "/configuration";
    }
    // Logs all settings here; the keystore password is held in SecretApplicationProperties and
    // does not appear.
    log.info(toString());
  }

  @Override
  public String toString() {
    return "ApplicationProperties{" +
            "isProduction=" + isProduction +
            ", ignoreInvalidIdcardInTestMode=" + ignoreInvalidIdcardInTestMode +
            ", idwsCanSkipAudienceRestriction=" + idwsCanSkipAudienceRestriction +
            ", idwsAcceptedAudienceURI='" + idwsAcceptedAudienceURI + '\'' +
            ", idwsClearMustunderstand=" + idwsClearMustunderstand +
            ", idwsResponseSignerKeyStoreLocation=" + idwsResponseSignerKeyStoreLocation +
            ", idwsResponseSignerKeyStoreAlias='" + idwsResponseSignerKeyStoreAlias + '\'' +
            ", idwsResponseSignerKeyStoreType='" + idwsResponseSignerKeyStoreType + '\'' +
            ", isWildfly=" + isWildfly +
            ", wildflyBaseDir='" + wildflyBaseDir + '\'' +
            ", wsproxyConfigDir='" + wsproxyConfigDir + '\'' +
            '}';
  }
}
