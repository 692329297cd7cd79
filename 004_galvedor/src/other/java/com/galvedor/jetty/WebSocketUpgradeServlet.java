/*
 * Guards WebSocket upgrades at the acceptor's context paths before handing them to Jetty's
 * WebSocket support, where WebSocketUpgradeCreator builds the endpoint. register installs one
 * shared servlet instance on every path and configures the WebSocket container. service accepts
 * only exact registered URIs with an 'Upgrade: websocket' header whose URL host matches the Host
 * header, and then asks the acceptor. Rejections are logged and answered with 404.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;

// WebSocket Upgrade Servlet with listener acceptance through the WebSocketAcceptor
//
class WebSocketUpgradeServlet extends JettyWebSocketServlet {
	private static final long serialVersionUID = -9210076118806312399L;

	/**
	 * Connections with no traffic for 10 seconds are closed by Jetty.
	 */
	private static final Duration IDLE_TIMEOUT = Duration.ofSeconds(10);
	
    /**
     * Throws InternalError when the acceptor lists no paths. Each path gets its own holder around
     * the same servlet, and the container initializer is configured so the context has the
     * WebSocket server support this servlet relies on.
     */
    static void register(ServletContextHandler context, WebSocketAcceptor acceptor) {
		String[] paths = acceptor.getHandledContextPaths();
		if ((paths == null) || (paths.length == 0)) {
			throw new InternalError("No context paths defined");
		}
		WebSocketUpgradeServlet servlet = new WebSocketUpgradeServlet(acceptor, paths);
		for (String path : paths) {
			context.addServlet(new ServletHolder(servlet), path);
		}
		JettyWebSocketServletContainerInitializer.configure(context, null);
	}

	private final WebSocketAcceptor acceptor;
	private final Set<String> handledPaths;

    private WebSocketUpgradeServlet(WebSocketAcceptor acceptor, String[] paths) {
    	this.acceptor = acceptor;
    	// Holds exact URIs compared with getRequestURI, so a URI with extra path segments or a
    	// different case is rejected.
    	this.handledPaths = new HashSet<>(Arrays.asList(paths));
    }

	@Override
	protected void configure(JettyWebSocketServletFactory factory) {
		// Every upgrade that passes service goes to the creator, which repeats the host and
		// acceptor checks with the chosen sub-protocol.
		factory.setCreator(new WebSocketUpgradeCreator(acceptor));
		factory.setIdleTimeout(IDLE_TIMEOUT);
		// Binary messages are limited to 10,000,000 bytes, and auto-fragment lets frames larger
		// than the frame limit be split.
		factory.setMaxBinaryMessageSize(10000000L);
		factory.setMaxTextMessageSize(1L);
		factory.setAutoFragment(true);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String resource = req.getRequestURI();

		if (WSHelper.debug) {
			ILog.INFO(getClass(), "Service WebSocket upgrade request: " + resource);
		}

		String errorMsg;
		// Only an exact registered URI proceeds; anything else falls through to the log and 404 at
		// the end.
		if (handledPaths.contains(resource)) {
			String upHeader = req.getHeader("Upgrade");
			if ("websocket".equalsIgnoreCase(upHeader)) {
				// Check if the request is to blocked for security reasons
				//
				String reqHost = WSHelper.getDomainFromURL(req);
				String headerHost = WSHelper.getDomainFromHostHeader(req);

				if (reqHost.equals(headerHost) == false) {
					errorMsg = "WebSocket security blocked request: does not match HTTP \"host\" header field, host = " + headerHost
									+ ", domain = " + reqHost
									+ ", URL = " + req.getRequestURL();
					ILog.SEVERE(getClass(), errorMsg);
					res.sendError(HttpServletResponse.SC_NOT_FOUND, errorMsg);
					return;
				}

				String reqResource = req.getRequestURI();
				String queryString = req.getQueryString();
				if (queryString != null) {
					reqResource += "?" + queryString;
				}
				// No sub-protocol has been chosen yet, so null is passed; the creator repeats this
				// check later with one.
				InternalWebSocket web = new InternalWebSocket(null,
						req.getRemoteAddr(), req.getRemoteHost(),
						reqHost,
						req.getServerPort(),
						req.isSecure());

				// Any non-null answer lets the upgrade through here, while the creator later
				// requires that answer to be a WebSocketCommListener.
				if (acceptor.isRequestURIAccepted(web, reqResource, null) != null) {
					super.service(req, res);
					return;
				}

				if (WSHelper.debug) {
					ILog.INFO(getClass(), "Service WebSocket "
							+ req.getRequestURI() + " blocked due to no matching: remote address = "
							+ req.getRemoteAddr()
							+ " remote host = " + req.getRemoteHost()
							+ " domain = " + reqHost
							+ " server port = " + req.getServerPort()
							+ " isSecure = " + req.isSecure());
				}
				// Falls through to the shared SEVERE log and 404 response below.
				errorMsg = "WebSocket security blocked request " + req.getRequestURL();

			} else {
				// No valid WebSocket request
				if (req.getHeader("sec-websocket-version") == null) {
					errorMsg = "Not a WebSocket upgrade request, URL = " + req.getRequestURL();
					Enumeration<String> iter = req.getHeaderNames();
					while (iter.hasMoreElements()) {
						String name = iter.nextElement();
						errorMsg += "\n - " + name + " = " + req.getHeader(name);
					}
					ILog.WARNING(getClass(), errorMsg);
				}
				super.service(req, res);
				return;

			}
		} else {
			// No valid WebSocket request
			errorMsg = "Not a support and valid WebSocket request, URL = " + req.getRequestURL();
		}
		// Reached only for an unregistered URI or an upgrade refused by the acceptor; the error
		// text is both logged and sent as the 404 message.
		ILog.SEVERE(getClass(), errorMsg);
		res.sendError(HttpServletResponse.SC_NOT_FOUND, errorMsg);
	}
}
