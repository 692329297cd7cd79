/*
 * Screens HTTP requests on the acceptor's context paths before Jetty performs a WebSocket upgrade.
 * register maps one shared servlet instance to every path the acceptor reports and sets up Jetty's
 * WebSocket support on the handler; configure then installs WebSocketCreator and the message
 * limits. service accepts only "/iizi/....ws" URIs that carry an "Upgrade: websocket" header and
 * checks the URL host against the Host header. It then asks the acceptor for a preliminary verdict
 * and only afterwards hands the request to the superclass, where WebSocketCreator checks the
 * subprotocol and repeats the acceptor call with the headers.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * This servlets extends functionality of {@link JettyWebSocketServlet} to support our special
 * logic using {@link WebSocketAcceptor}.
 * This servlet handles the contexts that accept WebSocket upgrade requests.
 */
class WebSocketUpgradeServlet extends JettyWebSocketServlet
{
    private static final long serialVersionUID = -9210076118806312399L;

    /**
     * Duration of WebSocket idle timeout
     */
    private static final Duration idleTimeout = Duration.ofSeconds(10);

    private final WebSocketAcceptor acceptor;

    /**
     * Registers this servlet to the servlet context handler.
     * Identifies which servlet contexts accept upgrade requests to WebSocket
     * and connects the servlet to it.
     * @param handler This servlet context handler
     * @param thisAcceptor This acceptor, in charge of accepting WebSocket requests
     */
    static void register(ServletContextHandler handler, WebSocketAcceptor thisAcceptor)
    {
        String[] contextPaths = thisAcceptor.getHandledContextPaths();
        // Registration needs at least one path; a null or empty list stops registration with an
        // InternalError.
        if (contextPaths == null || contextPaths.length == 0)
            throw new InternalError("No context paths defined");
        // One instance, and therefore one acceptor, serves all paths, while each path gets its own
        // holder.
        WebSocketUpgradeServlet servlet = new WebSocketUpgradeServlet(thisAcceptor);
        for (String contextPath : contextPaths)
            handler.addServlet(new ServletHolder(servlet), contextPath);
        // Sets up Jetty's WebSocket container on the handler, with no extra configurator.
        JettyWebSocketServletContainerInitializer.configure(handler, null);
    }

    private WebSocketUpgradeServlet(WebSocketAcceptor thisAcceptor)
    {
        acceptor = thisAcceptor;
    }

    @Override
    protected void configure(JettyWebSocketServletFactory factory)
    {
        // Set a WebSocket creator, a creator of InternalWebSocket objects
        factory.setCreator(new WebSocketCreator(acceptor));
        // Jetty closes connections that stay idle for 10 seconds.
        factory.setIdleTimeout(idleTimeout);
        // Set max message sizes.
        factory.setMaxBinaryMessageSize(10000000);
        // Binary messages are capped at 10,000,000 and text messages at 15,000,000.
        factory.setMaxTextMessageSize(15000000);
        factory.setAutoFragment(true);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        if (WSHelper.debugMode)
            System.err.println("Service WebSocket upgrade request " + request.getRequestURI());
        String requestURI = request.getRequestURI();
        // URIs outside "/iizi/" or not ending in ".ws" return with no upgrade and no error
        // response.
        if (!requestURI.startsWith("/iizi/") || !requestURI.endsWith(".ws")) // Specific check of service URLs
            return;// Block
        String errorResponse = null;
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
        {
            String domain = WSHelper.getDomainFromURL(request);
            String domainHdr = WSHelper.getDomainFromHostHeader(request);
            if (!domain.equals(domainHdr))
            {
                errorResponse = "WebSocket security blocked request: does not match HTTP \"host\" header field, host = " +
                                 domainHdr + ", URL = " + request.getRequestURL();
                ILog.SEVERE(getClass(), errorResponse);
            }
            else
            {
                String query = request.getQueryString();
                if (query != null)
                    requestURI += '?' + query;
                InternalWebSocket ws = new InternalWebSocket(null, request.getRemoteAddr(),
                    request.getRemoteHost(), domain, request.getServerPort(), request.isSecure());
                // The preliminary call passes a socket with no subprotocol and no headers. Any
                // non-null result lets the upgrade continue, and WebSocketCreator repeats the
                // check with both.
                if (acceptor.isRequestURIAccepted(ws, requestURI, null) != null)
                    super.service(request, response);
                else
                {
                    if (WSHelper.debugMode)
                    {
                        System.err.println("Service WebSocket " + request.getRequestURI() +
                            " blocked due to no matching: remote address = " + request.getRemoteAddr() +
                            " remote host = " + request.getRemoteHost() +
                            " domain = " + domain + " server port = " + request.getServerPort() +
                            " isSecure = " + request.isSecure());
                    }
                    errorResponse = "WebSocket security blocked request " + request.getRequestURL();
                }
            }
        }
        else
            errorResponse = "Not a WebSocket upgrade request, URL = " + request.getRequestURL();
        // Every rejection, whether a host mismatch, an acceptor refusal or a missing Upgrade
        // header, is answered with 404 and the reason text.
        if (errorResponse != null)
            response.sendError(HttpServletResponse.SC_NOT_FOUND, errorResponse);
    }
}
