/*
 * Starts the Spring Boot application in-process with isProduction=true and the settings from
 * wsproxy.properties, and drives its controllers through MockMvc, so no running server is needed.
 * One test checks that bypass paths are refused in production. The other checks that an error
 * naming an unknown path keeps its non-ASCII letter.
 */
package dk.lansabex.dgws_idws_proxy;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The controllers in production mode. The mock response's output stream, like Tomcat's and
 * WildFly's, keeps ServletOutputStream's own print methods.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = "isProduction=true")
@TestPropertySource("classpath:wsproxy.properties")
@AutoConfigureMockMvc
public class InProductionTest {

    @Autowired
    private MockMvc mvc;

    @Test
    public void bypassIsRefused() throws Exception {
        // The body plays no part; the refusal depends only on the mode.
        mvc.perform(post("/bypass/soap/echo").contentType("text/xml").content("<a/>"))
                .andExpect(status().isInternalServerError())
                .andExpect(content().string("Using 'bypass' is forbidden in production"));
    }

    @Test
    public void errorsKeepNationalCharacters() throws Exception {
        // MockMvc leaves the servlet path empty unless it is set. It is set by hand so the error
        // can name this path, and the æ checks that the response encodes the letter rather than
        // mangling it.
        mvc.perform(post("/\u00e6bler").with(request -> {
            request.setServletPath("/\u00e6bler");
            return request;
        })).andExpect(status().isInternalServerError())
                .andExpect(content().string("Endpoint /\u00e6bler not configured in Proxy"));
    }
}
