/*
 * Accepts WebSocket upgrades on the context paths an acceptor declares, with one servlet instance
 * registered at each of those paths. `service` rejects unknown paths, hands non-upgrade requests
 * to the default handling, requires the URL's domain to match the Host header, and asks the
 * acceptor whether the URI is allowed before letting Jetty upgrade. The upgrade itself goes
 * through `WebSocketUpgradeCreator`, which repeats these checks once a subprotocol is chosen.
 * Every rejection is logged as severe and answered with 404 and the reason.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IServerConnector;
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

import org.eclipse.jetty.ee11.servlet.ServletApiRequest;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee11.websocket.server.config.JettyWebSocketServletContainerInitializer;

class WebSocketAcceptServlet extends JettyWebSocketServlet {

	private static final long serialVersionUID = -9210076118806312399L;
	/**
	 * Applied to every connection created through this servlet's factory.
	 */
	private static final Duration IDLE_TIMEOUT = Duration.ofSeconds(10); // 10 seconds

	static void register(ServletContextHandler contextHandler, WebSocketAcceptor acceptor) {
		String[] paths = acceptor.getHandledContextPaths();
		// Registration needs at least one path; null or an empty array is a setup error raised as
		// `InternalError`.
		if ((paths == null) || (paths.length == 0)) {
			throw new InternalError("No context paths defined");
		}
		WebSocketAcceptServlet servlet = new WebSocketAcceptServlet(acceptor, paths);
		for (String path : paths) {
			// Each path gets its own holder, but all holders share the same servlet instance and
			// thus the same path set.
			ServletHolder sh = new ServletHolder(servlet);
			contextHandler.addServlet(sh, path);
		}
		// Sets up the Jetty WebSocket support in this context with no extra configuration.
		JettyWebSocketServletContainerInitializer.configure(contextHandler, null);
	}

	private final WebSocketAcceptor acceptor;
	private final Set<String> contextPaths;

	private WebSocketAcceptServlet(WebSocketAcceptor acceptor, String[] contextPaths) {
		this.acceptor = acceptor;
		// Kept as a set for exact lookup of the request URI, which carries no query.
		this.contextPaths = new HashSet<>(Arrays.asList(contextPaths));
	}

	@Override
	protected void configure(JettyWebSocketServletFactory factory) {
		factory.setCreator(new WebSocketUpgradeCreator(acceptor));
		factory.setIdleTimeout(IDLE_TIMEOUT);
		factory.setMaxBinaryMessageSize(10_000_000L); // 10MB
		// A limit of one byte means any real text message is over the limit; binary messages may
		// reach 10,000,000 bytes, at most 100,000 per frame, so a full-size message spans at least
		// 100 frames.
		factory.setMaxTextMessageSize(1L); // no text messages expected!
		factory.setMaxFrameSize(100_000L); // 100,000 per frame
		factory.setAutoFragment(true); // fragment outgoing messages
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String requestURI = request.getRequestURI(); // this does not contain the query
		if (WSHelper.DEBUG) {
			ILog.INFO(getClass(), "Service WebSocket upgrade request: " + requestURI);
		}
		String error = null;
		// Exact match only: with a registered "/ws", a request to "/ws/" is refused.
		if (!contextPaths.contains(requestURI)) {
			error = "Not a supported and valid WebSocket request, URL = " + request.getRequestURL();
		} else {
			// A request to a valid path without an Upgrade header of "websocket" is logged only
			// when it also lacks `sec-websocket-version`, with the Authorization header left out
			// of the log.
			if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) { // not an upgrade request? --> go default
				String header = request.getHeader("sec-websocket-version");
				if (header == null) {
					header = "Not a WebSocket upgrade request, URL = " + request.getRequestURL();
					for (Enumeration<String> en = request.getHeaderNames(); en.hasMoreElements(); ) {
						String headerName = en.nextElement();
						if ("Authorization".equalsIgnoreCase(headerName))
							continue;
						header += "\n - " + headerName + " = " + request.getHeader(headerName);
					}
					ILog.WARNING(getClass(), header);
				}
				// this is not a WebSocket (upgrade) request
				super.service(request, response);
				return;
			}
			// get the domain from the URL
			String domain = WSHelper.getDomainFromURL(request);
			// now, we also need the domain from the "host" header field - this must match (sec. req.)
			String hostHeaderDomain = WSHelper.getDomainFromHostHeader(request);
			// Both domains come from the same request; any difference ends with the 404 below.
			if (!domain.equals(hostHeaderDomain)) {
				error = "WebSocket security blocked request: does not match HTTP \"host\" header field, host = "
						+ hostHeaderDomain + ", domain = " + domain + ", URL = " + request.getRequestURL();
			} else {
				String query = request.getQueryString();
				if (query != null) {
					// The acceptor sees the URI with its query, e.g. "/ws?x=1".
					requestURI = requestURI + "?" + query;
				}
				// take isSecure from the connector's port configuration when available
				boolean isSecure = request.isSecure();
				if (request instanceof ServletApiRequest svlApiReq
					&& svlApiReq.getServletRequestInfo() instanceof ServletContextRequest svlCtxReq
					&& svlCtxReq.getConnectionMetaData().getConnector() instanceof IServerConnector connector) {
					// When the connector is known, its configuration overrides the request's own
					// flag: HTTPS or a front end marked secured both count as secure.
					isSecure = connector.getPortConfig().isHTTPS || connector.getPortConfig().isFrontEndSecured;
					if (WSHelper.DEBUG) {
						ILog.INFO(getClass(), "WebSocket Request isSecure = TRUE : " + requestURI);
					}
				}
				// run WebSocket security checks on remote address and remote host
				InternalWebSocket webSocket = new InternalWebSocket(null, request.getRemoteAddr(), request.getRemoteHost(), domain, request.getServerPort(), isSecure);
				Object csl = acceptor.isRequestURIAccepted(webSocket, requestURI, null);
				// A null result means no WebSocket context accepts this URI for this remote peer.
				if (csl == null) { // not accepted for a WebSocket context --> blocked
					if (WSHelper.DEBUG) {
						ILog.INFO(getClass(), "Service WebSocket " + request.getRequestURI()
							+ " blocked due to no matching: remote address = " + request.getRemoteAddr()
							+ " remote host = " + request.getRemoteHost() + " domain = " + domain
							+ " server port = " + request.getServerPort() + " isSecure = " + isSecure
						);
					}
					error = "WebSocket security blocked request " + request.getRequestURL();
				} else { // do the WebSocket upgrade
					super.service(request, response);
					return;
				}
			}
		}
		// Reached only from the three rejection paths, so an error text is always set here.
		ILog.SEVERE(getClass(), error);
		response.sendError(404, error);
	}
}
