/*
 * Logs a single info message when the servlet container invokes this Spring web initializer at
 * startup, and registers nothing else.
 */
package dk.lansabex.dgws_idws_proxy.config;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.WebApplicationInitializer;

public class MyWebApplicationInitializer implements WebApplicationInitializer {
	private static final Logger log = LogManager.getLogger(MyWebApplicationInitializer.class);

	
    @Override
    public void onStartup(ServletContext servletContext) {
        log.info("onStartup called");
    }
}
