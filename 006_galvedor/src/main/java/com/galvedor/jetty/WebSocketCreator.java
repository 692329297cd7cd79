/*
 * Decides each Jetty WebSocket upgrade. Only the first offered "iizi" subprotocol is considered,
 * and the host in the request URL must match the Host header. The acceptor then judges the URI
 * with its query, together with the upgrade headers. A WebSocketCommListener result is attached to
 * a new InternalWebSocket, which becomes the endpoint; any other outcome returns null, which
 * refuses the upgrade.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.JettyWebSocketCreator;

/**
 * This class creates an internal WebSocket object for requests using the "iizi"
 * subprotocol, and also implements access list logic
 */
class WebSocketCreator implements JettyWebSocketCreator
{
    private final WebSocketAcceptor acceptor;

    WebSocketCreator(WebSocketAcceptor theAcceptor)
    {
        this.acceptor = theAcceptor;
    }

    @Override
    public Object createWebSocket(JettyServerUpgradeRequest request, JettyServerUpgradeResponse response)
    {
        List<String> subProtocols = request.getSubProtocols();
        for (String subProtocol : subProtocols)
        {
            // Other subprotocols are skipped, and the first "iizi" entry decides the result, so
            // later entries are never checked.
            if (!subProtocol.equals("iizi"))
                continue;
            HttpServletRequest httpRequest = request.getHttpServletRequest();
            String domain = WSHelper.getDomainFromURL(httpRequest);
            String domainHdr = WSHelper.getDomainFromHostHeader(httpRequest);
            if (!domain.equals(domainHdr))
            {
                ILog.SEVERE(getClass(), "WebSocket request does not match HTTP \"host\" header field: host = " +
                                        domainHdr + ", URL = " + httpRequest.getRequestURL());
                return null;
            }
            String requestURI = httpRequest.getRequestURI();
            String query = httpRequest.getQueryString();
            // The query is appended so the acceptor sees, for example, "/iizi/x.ws?id=3" rather
            // than only the path.
            if (query != null)
                requestURI += '?' + query;
            InternalWebSocket ws = new InternalWebSocket(subProtocol, httpRequest.getRemoteAddr(),
                    httpRequest.getRemoteHost(), domain, httpRequest.getServerPort(), request.isSecure());
            // Any result other than a WebSocketCommListener, including null, rejects the request.
            Object listener = acceptor.isRequestURIAccepted(ws, requestURI, request.getHeaders());
            if (listener instanceof WebSocketCommListener)
            {
                response.setAcceptedSubProtocol(subProtocol);
                ws.setListener((WebSocketCommListener)listener);
                return ws; // Success
            }
            return null; // Failed
        }
        return null;
    }
}
