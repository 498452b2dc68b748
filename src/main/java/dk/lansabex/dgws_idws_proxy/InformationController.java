/*
 * Serves two plain-text status endpoints under /proxy, isalive and version, both filled from the
 * deployment's MANIFEST.MF. The manifest is read once into a static BuildData shared by both
 * handlers. If no manifest is found, each call returns an all-null BuildData and the next call
 * tries again.
 */
package dk.lansabex.dgws_idws_proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/proxy")
public class InformationController {

	/**
	 * Stays null until a manifest has been read once; every instance shares this one value
	 * afterwards.
	 */
	private static BuildData buildData = null;

	@Autowired
	private ServletContext servletContext;

	@RequestMapping(value = "/isalive", produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	public ResponseEntity<String> isAlive() throws IOException {
		HttpStatus status = HttpStatus.OK;
		String cr = System.getProperty("line.separator");
		StringBuilder b = new StringBuilder();
		b.append(status).append(" OK").append(cr);
		BuildData data = getBuildData();
		b.append(cr);
		b.append("Title: ").append(data.title).append(cr);
		// The time the WSProxyApplication class was initialized, not the time of this request.
		b.append("Deployed: ").append(WSProxyApplication.DEPLOY_TIME).append(cr);
		b.append("Build-Date: ").append(data.date).append(cr);
		b.append("Build-Version: ").append(data.version).append(cr);
		b.append("Builder: ").append(data.builder).append(cr);
		b.append("Display time: ").append(Instant.now()).append(cr);

		return new ResponseEntity<String>(b.toString(), status);
	}
	
	@RequestMapping(value = "/version", produces = MediaType.TEXT_PLAIN_VALUE)
	@ResponseBody
	public ResponseEntity<String> version() throws IOException {
		return new ResponseEntity<String>(getBuildData().version, HttpStatus.OK);
	}

	private BuildData getBuildData() throws IOException {
		if (buildData == null) {
			// The web application's own manifest is tried first, then the one the classpath
			// offers.
			InputStream stream = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
			if (stream == null) {
				stream = this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
			}
			if (stream != null) {
				Properties prop = new Properties();
				// Manifest lines such as "Built-By: name" load as properties because ':' is a key
				// separator.
				prop.load(new InputStreamReader(stream, "UTF-8"));
				stream.close();
				buildData = new BuildData(
						prop.getProperty("Implementation-Title"),
						prop.getProperty("Implementation-Version"),
						prop.getProperty("Built-Date"),
						prop.getProperty("Built-By"));
			}
		}
		// Callers never receive null, so the handlers can read fields directly; missing values
		// print as "null".
		return buildData != null ? buildData : new BuildData(null, null, null, null);
	}

	/**
	 * Values may be null when no manifest is found or it lacks the matching attribute.
	 */
	private class BuildData {
		String title;
		String version;
		String date;
		String builder;

		public BuildData(String title, String version, String date, String builder) {
			this.title = title;
			this.version = version;
			this.date = date;
			this.builder = builder;
		}
	}
}
