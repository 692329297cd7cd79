/*
 * Jetty-backed client WebSocket connection that speaks the fixed "iizi" subprotocol. connect
 * builds the ws/wss and http/https URLs, creates an HttpClient with optional proxy and TLS, wraps
 * it in a WebSocketClient, obtains the listener from the TransactionComm and starts the
 * asynchronous connect. Jetty then drives the annotated handlers: opening stores the session and
 * starts a 120-second ping timer, while messages, pongs, errors and closes are forwarded to the
 * listener. The closing and closed flags are shared by every close path and callback so each
 * listener notification fires at most once, and cleanup stops both clients.
 */
package com.galvedor.jetty;

import static com.galvedor.ILog.INFO;
import static com.galvedor.ILog.SEVERE;
import static com.galvedor.ILog.WARNING;

import com.galvedor.RunMode;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

@WebSocket(autoDemand = true)
class JettyWebSocketComm implements IWebSocketComm, Session.Listener.AutoDemanding {

	/**
	 * Idle timeout applied to the WebSocket client unless connect is asked to run without
	 * timeouts.
	 */
	private static final Duration idleTimeout = Duration.ofSeconds(60);

	private final String domain;
	private final int port;
	private final String path;
	private final boolean secure;
	private final boolean debug;
	private final String logPrefix;

	private final TransactionComm transactionComm;
	private WebSocketCommListener commListener;

	private HttpClient httpClient;
	private WebSocketClient webSocketClient;
	private CompletableFuture<Session> connectFuture;
	private Session session;

	/**
	 * Passed to the TransactionComm when connecting, so it must be set before open to take effect.
	 */
	private Object attachment;

	/**
	 * closing is set as soon as any close starts; closed is set once the connection is finished,
	 * and together they gate sends and listener callbacks.
	 */
	private boolean closing;
	private boolean closed;
	private Timer heartbeatTimer;
	private static ByteBuffer emptyBuffer;

	JettyWebSocketComm(String domain, int port, String path, boolean secure, boolean debug, TransactionComm transactionComm) {
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.secure = secure;
		this.debug = debug;
		this.transactionComm = transactionComm;
		String logPrefix = "WebSocket " + (secure? "wss" : "ws") + "://" + domain;
		if (secure && port != 443) {
			logPrefix += ":" + port;
		} else if (!secure && port != 80) {
			logPrefix += ":" + port;
		}
		this.logPrefix = logPrefix + path + ": ";
		if (debug) {
			INFO(getClass(), this.logPrefix + "CREATED");
		}
	}

	@Override
	public boolean isCompressionSupported() {
		return true;
	}

	@Override
	public void open() throws IOException {
		connect(false);
	}

	/**
	 * Throws while an HttpClient is held from an earlier connect; with openWithoutTimeout every
	 * resolution, connect, idle and stop timeout is raised to Long.MAX_VALUE.
	 */
	void connect(boolean openWithoutTimeout) throws IOException {
		if (debug) {
			INFO(getClass(), logPrefix + "OPEN");
		}
		if (httpClient != null) {
			if (debug) {
				INFO(getClass(), logPrefix + "OPEN error: WebSocket client connection has already been opened once before");
			}
			throw new IOException("WebSocket client connection has already been opened once before");
		}
		String websocketPrefix;
		String httpPrefix;
		int defaultPort;
		if (secure) {
			websocketPrefix = "wss://";
			httpPrefix = "https://";
			defaultPort = 443;
		} else {
			websocketPrefix = "ws://";
			httpPrefix = "http://";
			defaultPort = 80;
		}
		// The port is appended only when it differs from the scheme default, matching the log
		// prefix.
		String destinationURL = domain + (port != defaultPort? ":" + port : "") + path;
		String websocketURL = websocketPrefix + destinationURL;
		String httpURL = httpPrefix + destinationURL;
		URI websocketDestination;
		URL httpDestination;
		try {
			websocketDestination = URI.create(websocketURL);
			// The http form of the same address is needed only so the configurator can choose a
			// proxy for it.
			httpDestination = URI.create(httpURL).toURL();
		} catch (Throwable e) {
			WARNING(getClass(), logPrefix + "OPEN error: Invalid destination URI: " + websocketURL, e);
			throw new IOException("Invalid destination URI: " + websocketURL, e);
		}
		httpClient = new HttpClient();
		Proxy proxy = RunMode.getWebServiceConfigurator().getProxy(httpDestination);
		// Only proxies with an InetSocketAddress are used, and the contains check keeps the same
		// host and port from being added twice.
		if (proxy != null && !proxy.equals(Proxy.NO_PROXY) && proxy.address() instanceof InetSocketAddress inetAddress) {
			if (debug) {
				INFO(getClass(), "Active proxy " + proxy);
			}
			HttpProxy httpProxy = new HttpProxy(inetAddress.getHostString(), inetAddress.getPort());
			ProxyConfiguration proxyConfiguration = httpClient.getProxyConfiguration();
			if (!proxyConfiguration.getProxies().contains(httpProxy)) {
				proxyConfiguration.addProxy(httpProxy);
			}
		}
		if (secure) {
			SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
			httpClient.setSslContextFactory(sslContextFactory);
		}
		webSocketClient = new WebSocketClient(httpClient);
		webSocketClient.setAutoFragment(true);
		String protocol = "iizi";
		if (openWithoutTimeout) {
			WARNING(getClass(), logPrefix + "Using NO TIMEOUT's");
			httpClient.setAddressResolutionTimeout(Long.MAX_VALUE);
			httpClient.setConnectTimeout(Long.MAX_VALUE);
			httpClient.setIdleTimeout(Long.MAX_VALUE);
			httpClient.setDestinationIdleTimeout(Long.MAX_VALUE);
			webSocketClient.setStopTimeout(Long.MAX_VALUE);
		} else {
			webSocketClient.setIdleTimeout(idleTimeout);
		}
		try {
			webSocketClient.start();
		} catch (Exception e) {
			WARNING(getClass(), logPrefix + "OPEN error: Failed webSocketClient.start()", e);
			throw new IOException("Failed webSocketClient.start(" + websocketURL + ")", e);
		}
		ClientUpgradeRequest upgradeRequest = new ClientUpgradeRequest();
		upgradeRequest.setSubProtocols(protocol);
		// The listener must be in place before connect, since onWebSocketOpen and the other
		// handlers call commListener directly.
		commListener = transactionComm.setWebSocket(this, attachment);
		// Returns at once; the session arrives later through onWebSocketOpen.
		connectFuture = webSocketClient.connect(this, websocketDestination, upgradeRequest);
	}

	@Override
	public State getState() {
		// The flags are read under the lock so CLOSED wins over CLOSING; otherwise the state
		// follows from the session and the pending connect.
		synchronized (this) {
			if (closed) {
				return State.CLOSED;
			} else if (closing) {
				return State.CLOSING;
			}
		}
		if (isConnecting()) {
			return State.CONNECTING;
		} else if (isConnected()) {
			return State.OPEN;
		} else if (connectFuture == null) {
			return State.UNINITIALIZED;
		} else {
			return State.CONNECTING;
		}
	}

	@Override
	public boolean isConnecting() {
		// The session is read once so the null check and isOpen apply to the same object.
		Session s = session;
		return connectFuture != null
			&& !closing
			&& !closed
			&& (s == null || !s.isOpen());
	}

	@Override
	public boolean isConnected() {
		Session s = session;
		return s != null
			&& !closing
			&& !closed
			&& s.isOpen();
	}

	@Override
	public boolean isClosing() {
		return closing;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Uses a daemon timer so it does not keep the JVM alive; the first tick comes 120000 ms after
	 * start and then every 120000 ms, and a second call does nothing while a timer exists.
	 */
	private void startHeartbeat() {
		if (heartbeatTimer == null) {
			if (debug) {
				INFO(getClass(), "Heartbeat timer started, interval @120000 ms");
			}
			heartbeatTimer = new Timer(true);
			heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					tickHeartbeat();
				}
			}, 120000L, 120000L);
		}
	}

	/**
	 * Pings only while connected, and catches everything because an exception escaping a TimerTask
	 * would end the Timer thread and stop all later heartbeats.
	 */
	private void tickHeartbeat() {
		try {
			if (isConnected()) {
				sendHeartBeat();
			}
		} catch (Throwable e) {
			WARNING(getClass(), logPrefix + "Failed sending heartbeat", e);
		}
	}

	/**
	 * Each field is cleared before its stop call so a repeated cleanup skips it; the WebSocket
	 * client is stopped before the HttpClient it runs on.
	 */
	private void cleanup() {
		WebSocketClient wsc = webSocketClient;
		if (wsc != null) {
			webSocketClient = null;
			if (debug) {
				INFO(getClass(), "Cleanup webSocketClient");
			}
			try {
				wsc.stop();
			} catch (Exception e) {
				SEVERE(getClass(), logPrefix + "Failed WebSocketClient stop()", e);
			}
		}
		HttpClient h = httpClient;
		if (h != null) {
			httpClient = null;
			if (debug) {
				INFO(getClass(), "Cleanup httpClient");
			}
			try {
				h.stop();
			} catch (Exception e) {
				SEVERE(getClass(), logPrefix + "Failed HTTPClient stop()", e);
			}
		}

	}
	/**
	 * The timer is taken and cleared under the lock, so with concurrent callers only one cancels
	 * it.
	 */
	private void stopHeartbeat() {
		Timer hbt;
		synchronized (this) {
			hbt = heartbeatTimer;
			if (hbt == null) {
				return;
			}
			heartbeatTimer = null;
		}
		if (debug) {
			INFO(getClass(), "Heartbeat timer stopped");
		}
		hbt.cancel();
		hbt.purge();
	}

	@Override
	public void close() {
		close(StatusCode.NORMAL, null);
	}

	/**
	 * With a session, the first caller sets closing and sends a close frame; later callers return.
	 * The success callback marks the connection closed and notifies the listener once; the failure
	 * callback reports the error, then the close.
	 */
	@Override
	public void close(int closeCode, String reason) {
		if (debug) {
			INFO(getClass(), "close(" + closeCode + "," + reason + ")");
		}
		stopHeartbeat();
		Session s = session;
		if (s != null) {
			synchronized (this) {
				if (closing) {
					return;
				}
				closing = true;
			}
			s.close(closeCode, reason, Callback.from(() -> {
				if (debug) {
					INFO(getClass(), logPrefix + "Connection closed successfully");
				}
				closing = true;
				if (!closed) {
					closed = true;
					commListener.onCommClosed(this, closeCode, reason);
				}
				cleanup();
			}, (e) -> {
				if (debug) {
					INFO(getClass(), logPrefix + "Connection closed with error", e);
				}
				if (!closed) {
					commListener.onCommError(this, e);
				}
				if (!closed) {
					commListener.onCommClosed(this, closeCode, reason);
				}
				cleanup();
			}));
		} else {
			// Without a session, a pending connect is cancelled and both flags are set without
			// notifying the listener; if connect was never called nothing happens.
			CompletableFuture<Session> f = connectFuture;
			if (f != null) {
				synchronized (this) {
					closing = true;
					closed = true;
				}
				f.cancel(true);
				cleanup();
			}
			return;
		}
	}

	@Override
	public boolean close(boolean now) {
		if (debug) {
			INFO(getClass(), "close(" + now + ")");
		}
		Session s = session;
		if (s != null) {
			synchronized (this) {
				if (closed) {
					return false;
				}
				if (now) {
					closing = true;
					closed = true;
				} else if (closing) {
					return false;
				} else {
					closing = true;
				}
			}
			if (now) {
				s.disconnect();
				return false;
			} else {
				s.close();
				return false;
			}
		} else {
			// With no session this falls back to the normal-status close, which cancels any
			// pending connect.
			close();
			return false;
		}
	}

	@Override
	public void setSubProtocol(String protocol) throws IllegalStateException {
		// Any other name is rejected, and a null argument fails on the equals call.
		if (!protocol.equals("iizi")) {
			throw new IllegalStateException("Cannot set subprotocol: it is fixed to 'iizi'");
		}
	}

	@Override
	public String getSubProtocol() {
		// Reports "iizi" only once a session exists, since that is what the upgrade request
		// offered.
		return session != null? "iizi" : null;
	}

	@Override
	public boolean areBinaryDataFramesSupported() {
		return true;
	}

	@Override
	public void send(byte[] data) throws IOException {
		Session s = session;
		if (s != null) {
			if (closed) {
				throw new IOException("Connection closed");
			} else if (closing) {
				throw new IOException("Connection closing");
			} else if (s.isOpen()) {
				s.sendBinary(ByteBuffer.wrap(data), Callback.from(() -> {
					if (debug) {
						INFO(getClass(), logPrefix + "binary data sent successfully, size = " + data.length);
					}
				}, (e) -> {
					WARNING(getClass(), logPrefix + "SEND BINARY DATA ERROR, size = " + data.length, e);
				}));
			} else {
				throw new IOException("Connection is not open");
			}
		} else {
			throw new IOException("Not connected");
		}
	}

	@Override
	public void send(String s) throws IOException {
		Session sess = session;
		if (sess != null) {
			if (closed) {
				throw new IOException("Connection closed");
			} else if (closing) {
				throw new IOException("Connection closing");
			} else if (sess.isOpen()) {
				sess.sendText(s, Callback.from(() -> {
					if (debug) {
						INFO(getClass(), logPrefix + "String data sent successfully, size = " + s.length());
					}
				}, (e) -> {
					WARNING(getClass(), logPrefix + "SEND STRING ERROR, size = " + s.length(), e);
				}));
			} else {
				throw new IOException("Connection is not open");
			}
		} else {
			throw new IOException("Not connected");
		}
	}

	@Override
	public boolean sendHeartBeat() throws IOException {
		Session s = session;
		if (s != null) {
			if (closed) {
				throw new IOException("Connection closed");
			} else if (closing) {
				throw new IOException("Connection closing");
			} else if (s.isOpen()) {
				if (emptyBuffer == null) {
					emptyBuffer = ByteBuffer.wrap(new byte[0]);
				}
				if (debug) {
					INFO(getClass(), logPrefix + "Send heartbeat");
				}
				// The ping payload carries the send time so the pong can measure the round trip
				s.sendPing(ByteBuffer.allocate(Long.BYTES).putLong(NanoTime.now()).flip(), Callback.from(() -> {
					if (debug) {
						INFO(getClass(), logPrefix + "PING sent successfully");
					}
				}, (e) -> {
					WARNING(getClass(), logPrefix + "PING send error", e);
				}));
				return true;
			} else {
				throw new IOException("Connection is not open");
			}
		} else {
			throw new IOException("Not connected");
		}
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public String getRemoteAddr() {
		// Falls back to the configured domain when there is no session or the remote address is
		// not an InetSocketAddress.
		Session s = session;
		if (s != null && s.getRemoteSocketAddress() instanceof InetSocketAddress inetAddress) {
			return inetAddress.getAddress().getHostAddress();
		} else {
			return domain;
		}
	}

	@Override
	public String getRemoteHost() {
		// getHostName may do a reverse lookup; without a usable address the configured domain is
		// returned.
		Session s = session;
		if (s != null && s.getRemoteSocketAddress() instanceof InetSocketAddress inetAddress) {
			return inetAddress.getAddress().getHostName();
		} else {
			return domain;
		}
	}

	@Override
	public SocketAddress getSocketAddress() {
		Session s = session;
		return s != null? s.getRemoteSocketAddress() : null;
	}

	@Override
	public Object getAttachment() {
		return attachment;
	}

	@Override
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	@OnWebSocketOpen
	public void onWebSocketOpen(Session session) {
		if (debug) {
			SEVERE(getClass(), logPrefix + "onOpen, session = " + session);
		}
		assert this.session == null : "Session is already set";
		this.session = session;
		commListener.onCommConnected(this);
		startHeartbeat();
	}

	@OnWebSocketError
	public void onWebSocketError(Throwable cause) {
		WARNING(getClass(), logPrefix + "onError", cause);
		commListener.onCommError(this, cause);
		if (!closing && !closed) {
			closing = true;
			commListener.onCommClosing(this);
		}
		if (!closed) {
			closed = true;
			commListener.onCommClosed(this, StatusCode.ABNORMAL, "Error: " + cause.getMessage());
			Session session = this.session;
			if (session != null) {
				if (session.isOpen()) {
					session.close(StatusCode.ABNORMAL, null, Callback.NOOP);
				}
			}
		}
		stopHeartbeat();
		cleanup();
	}

	@OnWebSocketClose
	public void onWebSocketClose(int statusCode, String reason) {
		if (debug) {
			INFO(getClass(), logPrefix + "onClose, code = " + statusCode + ", reason = " + reason);
		}
		if (!closing && !closed) {
			commListener.onCommClosing(this);
		}
		if (!closed) {
			commListener.onCommClosed(this, statusCode, reason);
		}
		closing = true;
		closed = true;
		close();
		cleanup();
	}

	/**
	 * Reads the send time that sendHeartBeat wrote into the ping payload, so the duration passed
	 * to the listener is the round trip in nanoseconds.
	 */
	public void onWebSocketPong(ByteBuffer buffer) {
		long duration;
		duration = NanoTime.since(buffer.getLong());
		if (debug) {
			INFO(getClass(), logPrefix + "onPong, heartbeat duration = " + duration);
		}
		commListener.onCommHeartBeat(this, duration);
	}

	@OnWebSocketMessage
	public void onWebSocketText(String message) {
		if (debug) {
			INFO(getClass(), logPrefix + "onWebSocketMessage: length = " + message.length() + ", string = " + message);
		}
		commListener.onCommData(this, message);
	}

	@OnWebSocketMessage
	public void onWebSocketBinary(ByteBuffer buffer, Callback callback) {
		int len = buffer.remaining();
		try {
			byte[] data = new byte[len];
			buffer.get(data, 0, len);
			if (debug) {
				INFO(getClass(), logPrefix + "onWebSocketMessage: binary message length = " + len);
			}
			commListener.onCommData(this, data, 0, len);
			callback.succeed();
		} catch (Throwable cause) {
			INFO(getClass(), logPrefix + "onWebSocketMessage: binary message failed", cause);
			callback.fail(cause);
		}
	}
}
