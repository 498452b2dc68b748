package dk.lansabex.dgws_idws_proxy;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.config.ConfigFileApplicationListener;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.web.context.WebApplicationContext;

public class ServletInitializer extends SpringBootServletInitializer {
	
	private static final Logger log = LogManager.getLogger(ServletInitializer.class);
	private String wildflyBaseDir = System.getProperty("jboss.server.base.dir");
	/**
	 * Set in createRootApplicationContext, which super.onStartup calls before the Configurator
	 * line below reads it. configure also uses it.
	 */
	private String contextSuffix = "";

	@Override
	public void onStartup(ServletContext servletContext) throws ServletException {
		super.onStartup(servletContext);
		
		// Log4j vil normalt selv finde log4j2.xml i main/resources. Men hvis denne filer skal ligge eksternt, kan den angives eksplicit - her:
		if (wildflyBaseDir != null) {
			// E.g. context path "/wsproxy-v8" makes contextSuffix "-wsproxy-v8", giving
			// log4j2-wsproxy-wsproxy-v8.xml.
			Configurator.initialize(null, wildflyBaseDir+"/configuration/log4j2-wsproxy"+contextSuffix+".xml");
			
			// Must be set before oiosaml reads its configuration home.
			System.setProperty("oiosaml.home", wildflyBaseDir+"/configuration/saml-config/");
		}
	}

	@Override
	protected WebApplicationContext createRootApplicationContext(ServletContext servletContext) {
		
		if (wildflyBaseDir != null) {
			
			// For non-default versions, such as http://localhost:8080/wsproxy-v8/
			// the context path is "/wsproxy-v8"; all "/" are removed from it
			contextSuffix = servletContext.getContextPath();
			
			if (contextSuffix == null) {
				contextSuffix = "";
			} else {
				contextSuffix = contextSuffix.replaceAll("/", "");
			}
			
			// Prepend with "-" to get expected config name extensions
			if (! contextSuffix.isEmpty()) {
				contextSuffix = "-" + contextSuffix;
			}			
		}
		
		return super.createRootApplicationContext(servletContext);
	}
	
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		Map<String, Object> properties = new HashMap<>();
		
		// E.g. the root context gives wsproxy.properties, and "/wsproxy-v8" gives
		// wsproxy-wsproxy-v8.properties.
		properties.put(ConfigFileApplicationListener.CONFIG_NAME_PROPERTY, "wsproxy" + contextSuffix);
		
		// When running in WildFly, load configuration from its configuration directory
		if (wildflyBaseDir != null) {
			properties.put(ConfigFileApplicationListener.CONFIG_LOCATION_PROPERTY, wildflyBaseDir + "/configuration/");
		}
		log.info("Spring config properties:" + properties);

		return application.sources(WSProxyApplication.class).properties(properties);
	}
}
