/*
 * Spring Boot entry point that scans the proxy package for controllers and beans, and main starts
 * it standalone. DEPLOY_TIME holds the moment this class was initialized and is shown by the
 * isalive endpoint.
 */
package dk.lansabex.dgws_idws_proxy;

import java.time.Instant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan(basePackages = "dk.lansabex.dgws_idws_proxy")
public class WSProxyApplication {
	
	public static Instant DEPLOY_TIME = Instant.now();

	public static void main(String[] args) {
		SpringApplication.run(WSProxyApplication.class, args);
	}

}
