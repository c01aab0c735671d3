/*
 * Runs a servlet on a loopback Jetty connector that turns each GET on /dt into one provider call.
 * doGet opens a session, copies the client parameter into the request, builds a
 * DesktopProviderContext from the display profile and the request, and looks up the provider named
 * by the provider parameter. It then writes that provider's edit output when action is edit, or
 * its content otherwise. start wires the servlet into a session-enabled context and returns the
 * running server, which main waits on.
 */
package com.sun.portal.wireless.example;

import com.sun.portal.desktop.DesktopProviderContext;
import com.sun.portal.providers.jsp.JSPProvider;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does the desktop's part for the providers: serves
 * GET /dt?provider=NAME&amp;action=content|edit&amp;client=TYPE on a loopback port, giving each
 * request a session and the client type and path TYPE, and writing the named channel's content
 * or edit.
 *
 * Usage: DesktopExample displayProfile [port, 8080 by default]
 */
public class DesktopExample extends HttpServlet {
    /**
     * Display profile handed to every DesktopProviderContext this servlet builds; set once in the
     * constructor.
     */
    private File displayProfile = null;

    public DesktopExample(File displayProfile) {
        this.displayProfile = displayProfile;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Creates the session before the context is built, so code that reads the request's
        // session, such as SSOTokenManager.createSSOToken, finds one instead of throwing
        // SSOException.
        request.getSession(true);
        String client = request.getParameter("client");
        // Without a client parameter neither attribute is set; client=aml/wml sets both the type
        // and the path to "aml/wml".
        if (client != null) {
            request.setAttribute(DesktopProviderContext.CLIENT_TYPE, client);
            request.setAttribute(DesktopProviderContext.CLIENT_PATH, client);
        }
        StringBuffer sb = null;
        try {
            DesktopProviderContext cpc = new DesktopProviderContext(displayProfile, request);
            JSPProvider provider = cpc.getProvider(request, null,
                                                   request.getParameter("provider"));
            // Any other action, including a missing one, yields content.
            if ("edit".equals(request.getParameter("action"))) {
                sb = provider.getEdit(request, response);
            } else {
                sb = provider.getContent(request, response);
            }
        } catch (Exception e) {
            // A failure while building the context, looking up the provider or rendering becomes a
            // ServletException with the cause kept, and nothing is written.
            throw new ServletException(e.getMessage(), e);
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().println(sb);
    }

    public static void main(String[] args) throws Exception {
        // Exits with status 2 when the display profile argument is missing; a non-numeric port
        // makes parseInt throw out of main.
        if (args.length < 1) {
            System.err.println("usage: DesktopExample displayProfile [port]");
            System.exit(2);
        }
        Server server = start(new File(args[0]),
                              args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("desktop at " + server.getURI() + "dt");
        server.join();
    }

    /**
     * Starts the desktop on the loopback port, or on a free one for port 0.
     */
    public static Server start(File displayProfile, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        // SESSIONS turns on HTTP sessions, which doGet's getSession(true) depends on.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(new DesktopExample(displayProfile)), "/dt");
        server.setHandler(handler);
        // Returns once Jetty is listening; with port 0, server.getURI() then reports the port that
        // was picked.
        server.start();
        return server;
    }
}
