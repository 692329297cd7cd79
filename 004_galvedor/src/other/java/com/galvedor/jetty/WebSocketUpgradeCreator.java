/*
 * Picks the endpoint for a Jetty WebSocket upgrade. Each sub-protocol the client offers is checked
 * in order against ServerConstants.WS_PROTOCOLS. For a supported one, the URL host must match the
 * Host header before the WebSocketAcceptor is asked for a listener. The first sub-protocol that
 * yields a WebSocketCommListener is accepted and opened; a host mismatch, or no accepted
 * sub-protocol, returns null and refuses the upgrade.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ServerConstants;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;

class WebSocketUpgradeCreator implements JettyWebSocketCreator {

	private final WebSocketAcceptor acceptor;

	WebSocketUpgradeCreator(WebSocketAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	@Override
	public Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse resp) {
		// Check if the requested sub-protocol is supported
		for (String reqSubProto : req.getSubProtocols()) {
			boolean ok = false;
			for (String subProto : ServerConstants.WS_PROTOCOLS) {
				if (subProto.equals(reqSubProto)) {
					ok = true;
					break;
				}
			}
			if (ok) {
				HttpServletRequest reqServlet = req.getHttpServletRequest();
				String reqHost = WSHelper.getDomainFromURL(reqServlet);
				String headerHost = WSHelper.getDomainFromHostHeader(reqServlet);

				// A host mismatch refuses the whole upgrade at once, without trying any further
				// offered sub-protocol.
				if (reqHost.equals(headerHost) == false) {
					ILog.SEVERE(getClass(), "WebSocket request does not match HTTP \"host\" header field: host = " + headerHost + ", URL = " + reqServlet.getRequestURL());
					return null;
				}

				String reqResource = reqServlet.getRequestURI();
				String queryString = reqServlet.getQueryString();
				// The query string is appended so the acceptor sees the full resource, for example
				// '/ws?id=7'.
				if (queryString != null) {
					reqResource += "?" + queryString;
				}
				InternalWebSocket web = new InternalWebSocket(reqSubProto,
						reqServlet.getRemoteAddr(), reqServlet.getRemoteHost(),
						reqHost,
						reqServlet.getServerPort(),
						req.isSecure());

				// Any other result, including null, moves on to the next offered sub-protocol.
				if (acceptor.isRequestURIAccepted(web, reqResource, req.getHeaders()) instanceof WebSocketCommListener listener) {
					// Set the sub-protocol for this request
					resp.setAcceptedSubProtocol(reqSubProto);
					// Extensions the client asked for are dropped when WSHelper turns them off.
					if (WSHelper.extensionsEnabled == false) {
						resp.setExtensions(Collections.emptyList());
					}
					web.setListener(listener);
					listener.onCommOpen(web);
					return web;
				}
			}
		}

        // No request was accepted
        return null;
	}
}
