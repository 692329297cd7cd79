package com.galvedor.prop;

/**
 * Settings of a socket connection: host, port, optional bind address, whether it is secured with TLS (the TLS settings
 * are the {@link SSLCommProps} child {@link Atom#SSL}) and verbose logging.
 */
public class SocketCommProps extends PropCnr {

	private static final String SECURE = "secure", WEB_SOCKET = "webSocket", VERBOSE = "verbose";

	public SocketCommProps() {
		super();
	}

	public SocketCommProps(Atom name) {
		super(name);
	}

	@Override
	public SocketCommProps clone() {
		try {
			return (SocketCommProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	public String getHost() {
		return getString(Atom.HOST);
	}

	public void setHost(String host) {
		setString(Atom.HOST, host);
	}

	/**
	 * @return the port, -1 if not set
	 */
	public int getPort() {
		// -1 stands for a port that is not set; check for it before connecting.
		return getInt(Atom.PORT, -1);
	}

	public void setPort(int port) {
		setInt(Atom.PORT, port);
	}

	/**
	 * @return the local address to bind to, or null for any
	 */
	public String getBindAddress() {
		String bind = getString(Atom.BIND);
		// A blank bind address means any local address.
		return bind == null || bind.trim().isEmpty() ? null : bind.trim();
	}

	public boolean isSecure() {
		return getBool(SECURE);
	}

	public void setSecure(boolean secure) {
		setBool(SECURE, secure);
	}

	/**
	 * Tells that the connection carries the WebSocket protocol.
	 */
	public void setWebSocket(boolean webSocket) {
		setBool(WEB_SOCKET, webSocket);
	}

	public boolean isVerbose() {
		return getBool(VERBOSE);
	}

	public void setVerbose(boolean verbose) {
		setBool(VERBOSE, verbose);
	}

	/**
	 * Returns the TLS settings: the child {@link Atom#SSL}, or default settings if there is none.
	 */
	public SSLCommProps getSecureProps() {
		SSLCommProps ssl = getProp(Atom.SSL, SSLCommProps.class);
		// The default instance is not added as a child, so changes to it are not stored in this
		// tree.
		return ssl != null ? ssl : new SSLCommProps(Atom.SSL);
	}
}
