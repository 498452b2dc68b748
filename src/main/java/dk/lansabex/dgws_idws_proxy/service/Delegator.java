/*
 * Forwards an incoming servlet request to another web application in the same container, by
 * looking up that application's servlet context by its root path and dispatching to a path inside
 * it. If no target is found, the client gets a 404 and the method returns normally; if forwarding
 * fails, the error is wrapped in a ProxyException that carries the full original URL.
 */
package dk.lansabex.dgws_idws_proxy.service;

import dk.lansabex.dgws_idws_proxy.exception.ProxyException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Delegator {

    private static final Logger log = LogManager.getLogger(Delegator.class);

    @Autowired
    private ServletContext servletContext;

    public void delegate(HttpServletRequest req, HttpServletResponse res, String delegateRoot, String delegatePath) throws ServletException, IOException, ProxyException {
        log.debug("delegateInternal, delegateRoot={}", delegateRoot);

        // Hent target context
        ServletContext context = servletContext.getContext(delegateRoot);
        // If the bare root finds no context, a second lookup is tried with a trailing slash, e.g.
        // "/target" and then "/target/".
        if (context == null) {
            context = servletContext.getContext(delegateRoot + "/");
        }

        if (context == null) {
            // Returning here means no forward is attempted, and the caller sees a normal return
            // rather than an exception.
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Unable to delegate: Target " + delegateRoot + " not found");
            return;
        }

        try {
            log.info("Forwarding request to " + delegateRoot + delegatePath);
            RequestDispatcher dispatcher = context.getRequestDispatcher(delegatePath);
            dispatcher.forward(req,res);
            log.debug("Forward done.");
        } catch (Exception e) {
            StringBuffer url = req.getRequestURL();
            if (req.getQueryString() != null) {
                url.append('?');
                url.append(req.getQueryString());
            }
            throw new ProxyException("Exception during internal delegation. URL= " + url + ", delegateRoot=" + delegateRoot + ", delegatePath=" + delegatePath, e);
        }
    }

}
