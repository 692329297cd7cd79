package com.galvedor.prop;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Settings of a WebSocket connection: the socket settings, the request URI (client side), the sub-protocols, and on the
 * server side the handling of unsupported sub-protocols, host name resolution, the read message timeout and the origin
 * check.
 */
public class WebSocketCommProps extends SocketCommProps {

	private static final String SUB_PROTOCOLS = "subProtocols",
			FAIL_FOR_UNSUPPORTED_SUB_PROTOCOL = "failForUnsupportedSubProtocol",
			RESOLVE_HOST_NAMES = "resolveHostNames", SERVER_READ_MESSAGE_TIMEOUT = "serverReadMessageTimeout",
			VALIDATE_ORIGIN = "validateOrigin";

	public WebSocketCommProps() {
		super();
	}

	public WebSocketCommProps(Atom name) {
		super(name);
	}

	@Override
	public WebSocketCommProps clone() {
		return (WebSocketCommProps) super.clone();
	}

	public String getRequestURI() {
		return getString(Atom.URI);
	}

	public void setRequestURI(String requestURI) {
		setString(Atom.URI, requestURI);
	}

	/**
	 * @return the sub-protocols in order of preference, empty if none
	 */
	public String[] getSubProtocols() {
		// Never null: an unset value gives an empty array.
		ArrayList<String> list = new ArrayList<>();
		String s = getString(SUB_PROTOCOLS);
		if (s != null) {
			// Commas and spaces both separate, and empty tokens are skipped, so "a, b" and "a,,b"
			// both give two protocols.
			StringTokenizer t = new StringTokenizer(s, ", ");
			while (t.hasMoreTokens())
				list.add(t.nextToken());
		}
		return list.toArray(new String[list.size()]);
	}

	public void setSubProtocols(String[] subProtocols) {
		// Null is stored as an empty string, which reads back as no protocols. A protocol name
		// holding a comma or space would read back split.
		setString(SUB_PROTOCOLS, subProtocols == null ? "" : String.join(",", subProtocols));
	}

	/**
	 * @return true if a connection is refused when none of its sub-protocols is supported
	 */
	public boolean doFailForUnsupportedSubProtocol() {
		return getBool(FAIL_FOR_UNSUPPORTED_SUB_PROTOCOL);
	}

	public void doFailForUnsupportedSubProtocol(boolean fail) {
		setBool(FAIL_FOR_UNSUPPORTED_SUB_PROTOCOL, fail);
	}

	public boolean doResolveHostNames() {
		return getBool(RESOLVE_HOST_NAMES);
	}

	public void setResolveHostNames(boolean resolve) {
		setBool(RESOLVE_HOST_NAMES, resolve);
	}

	/**
	 * @return the time in milliseconds the server waits for a message to be read completely, 0 for no limit
	 */
	public int getServerReadMessageTimeout() {
		// 0 by default, so there is no limit unless set.
		return getInt(SERVER_READ_MESSAGE_TIMEOUT, 0);
	}

	public void setServerReadMessageTimeout(int timeout) {
		setInt(SERVER_READ_MESSAGE_TIMEOUT, timeout);
	}

	public boolean isOriginValidated() {
		return getBool(VALIDATE_ORIGIN);
	}

	public void setValidateOrigin(boolean validate) {
		setBool(VALIDATE_ORIGIN, validate);
	}
}
