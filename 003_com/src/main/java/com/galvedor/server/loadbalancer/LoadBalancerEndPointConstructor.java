/*
 * Hands out the node of a load-balanced client session over a short-lived WebSocket. isHandled
 * asks the LoadBalancerNodeSelector for a node and returns it as the accepted object, or null so
 * that the request is refused. createInstance builds the reply from that node and the forwarded
 * request parameters. The private end point sends the reply once the connection is up, closes it,
 * and on the close notifies the server once that it is disposed.
 */
package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the load balancer: a WebSocket request to "/iizi/lb.ws" with the query of a client session
 * ("app", "user", ... and "lbsession", the key of a previous selection) gets the selected node in one text message,
 * <code>{"lbsession":"key","url":"wss://host:port/iizi/app.ws?query"}</code>, and the connection is closed. The client
 * opens its session at that URL and gives the key again to stay on the same node.
 */
public class LoadBalancerEndPointConstructor implements IEndPointConstructor<Object> {

	private static final String CONTEXT_PATH = "/iizi/lb.ws";
	/**
	 * This is the same path that ClientEndPointConstructor handles, so the returned URL leads to a
	 * client session.
	 */
	private static final String CLIENT_PATH = "/iizi/app.ws";
	/**
	 * This name is both the query parameter read for stickiness and the JSON field of the reply,
	 * and it is left out of the forwarded query.
	 */
	private static final String SESSION_KEY = "lbsession";

	private final LoadBalancerNodeSelector nodeSelector;

	public LoadBalancerEndPointConstructor(LoadBalancerNodeSelector nodeSelector) {
		this.nodeSelector = nodeSelector;
	}

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { CONTEXT_PATH };
	}

	/**
	 * @return the selected node, or null when no node is enabled
	 */
	@Override
	public Object isHandled(ServerShell server, IWebSocketComm wsComm, String path, String query, Map<String, List<String>> parameterMap)
			throws Exception {
		if (!CONTEXT_PATH.equals(path))
			return null;
		// Without a parameter map no node is selected: the result is Boolean.TRUE when a node is
		// enabled, otherwise null.
		if (parameterMap == null && nodeSelector.isNodeEnabled())
			return Boolean.TRUE;
		List<String> keys = parameterMap == null ? null : parameterMap.get(SESSION_KEY);
		// Only the first "lbsession" value is used: "?lbsession=a&lbsession=b" selects with "a",
		// and an absent or empty list selects with null.
		LoadBalancerNodeSelector.Node node = parameterMap == null ? null : nodeSelector.select(keys != null && !keys.isEmpty() ? keys.get(0) : null);
		if (node == null) {
			// A null wsComm only drops the origin from the warning.
			String from = wsComm == null ? "" : " from " + wsComm.getRemoteAddr();
			ILog.WARNING(getClass(), "Rejected load balancer request" + from + ": no node is enabled");
		}
		return node;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long serverSessionId, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap, Object acceptedObject) {
		LoadBalancerNodeSelector.Node node = (LoadBalancerNodeSelector.Node) acceptedObject;
		StringBuilder url = new StringBuilder(node.secure() ? "wss://" : "ws://").append(node.host()).append(':').append(node.port())
				.append(CLIENT_PATH);
		// The separator starts as '?' and becomes '&' after the first pair, so with no forwarded
		// parameter the URL has no '?'. Every value of a repeated parameter is appended as its own
		// pair, in map iteration order, and is encoded again with URLEncoder, so a space becomes
		// '+'.
		char sep = '?';
		for (Map.Entry<String, List<String>> e : parameterMap.entrySet()) {
			if (SESSION_KEY.equals(e.getKey()))
				continue;
			for (String value : e.getValue()) {
				url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
				sep = '&';
			}
		}
		// The reply is built once here, so the end point only has to send the string.
		String reply = new JSONObject().put(SESSION_KEY, node.sessionKey()).put("url", url.toString()).toString();
		return new LoadBalancerEndPoint(server, serverSessionId, wsComm, reply);
	}

	/**
	 * The end point of one request: it sends the reply once connected and is disposed when the connection closes.
	 */
	private static final class LoadBalancerEndPoint implements IEndPoint, IServerWebSocketCommListener {

		private final ServerShell server;
		private final long serverSessionID;
		private final SessionInfo sessionInfo;
		private final String reply;
		private volatile boolean disposed;

		LoadBalancerEndPoint(ServerShell server, long serverSessionID, IWebSocketComm wsComm, String reply) {
			this.server = server;
			this.serverSessionID = serverSessionID;
			this.reply = reply;
			sessionInfo = new SessionInfo(serverSessionID, wsComm.getSocketAddress(), wsComm.getRemoteHost());
			// The end point is stored as private data of its own SessionInfo under STORAGE_NAME.
			sessionInfo.setPrivateData(STORAGE_NAME, this);
			sessionInfo.assignRemoteAddress(wsComm.getSocketAddress(), wsComm.getRemoteHost(), wsComm.getDomain(), wsComm.getPort(),
					wsComm.isSecure());
			sessionInfo.assignServerSessionID(serverSessionID);
		}

		@Override
		public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm wsComm) {
			return this;
		}

		@Override
		public Object getEndPoint() {
			return this;
		}

		@Override
		public Type getEndPointType() {
			return Type.EXTERNAL_MODULE;
		}

		@Override
		public String getEndPointName() {
			return "Load Balancer";
		}

		@Override
		public long getServerSessionID() {
			return serverSessionID;
		}

		@Override
		public SessionInfo getSessionInfo() {
			return sessionInfo;
		}

		@Override
		public ServerShell getServer() {
			return server;
		}

		@Override
		public boolean dispose() {
			// The flag is checked and set under the lock, so only the first call notifies the
			// server; later calls return false.
			synchronized (this) {
				if (disposed)
					return false;
				disposed = true;
			}
			server.onEndPointDisposed(this);
			return true;
		}

		@Override
		public void onCommOpen(IWebSocketComm comm) {
		}

		@Override
		public void onCommConnected(IWebSocketComm comm) {
			try {
				// The reply goes out first, then a normal close (code 1000). If the send fails,
				// the connection is closed with close(true) instead.
				comm.send(reply);
				comm.close(1000, "Node selected");
			}
			catch (IOException e) {
				ILog.WARNING(LoadBalancerEndPointConstructor.class, "Failed sending the selected node to " + comm.getRemoteAddr(), e);
				comm.close(true);
			}
		}

		/**
		 * Incoming data is ignored, since the reply needs nothing from the client.
		 */
		@Override
		public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
			// The client has nothing to send
		}

		@Override
		public void onCommData(IWebSocketComm comm, String data) {
			// The client has nothing to send
		}

		@Override
		public void onCommHeartBeat(IWebSocketComm comm, long latency) {
		}

		@Override
		public void onCommTimeout(IWebSocketComm comm, boolean isConnected) {
			// A timeout closes the connection whether or not it was connected.
			comm.close(true);
		}

		@Override
		public void onCommError(IWebSocketComm comm, Throwable t) {
			ILog.WARNING(LoadBalancerEndPointConstructor.class, "Load balancer connection error from " + comm.getRemoteAddr(), t);
		}

		@Override
		public void onCommClosing(IWebSocketComm comm) {
		}

		@Override
		public void onCommClosed(IWebSocketComm comm, int closeCode, String closeMsg) {
			// The close is what disposes the end point after the reply; because of the guard in
			// dispose, a repeated call does nothing.
			dispose();
		}
	}
}
