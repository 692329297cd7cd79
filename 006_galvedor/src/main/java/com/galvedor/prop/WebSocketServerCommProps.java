package com.galvedor.prop;

/**
 * Settings of a WebSocket server: it listens on the first free port from "fromPort" to "endPort" (the chosen port is set
 * as the port), and its accepted connections get the transaction and WebSocket settings of these props.
 */
public class WebSocketServerCommProps extends TransactionCommProps {

	private static final String FROM_PORT = "fromPort", END_PORT = "endPort";

	public WebSocketServerCommProps() {
		super();
	}

	public WebSocketServerCommProps(Atom name) {
		super(name);
	}

	@Override
	public WebSocketServerCommProps clone() {
		return (WebSocketServerCommProps) super.clone();
	}

	/**
	 * @return the first port of the range, the port if not set
	 */
	public int getFromPort() {
		// Without a from port, the range starts at the configured port.
		return getInt(FROM_PORT, getPort());
	}

	/**
	 * @return the last port of the range, never below the first
	 */
	public int getEndPort() {
		// An unset or lower end port leaves a single port, e.g. from 8080 and end 8000 gives 8080.
		return Math.max(getInt(END_PORT, -1), getFromPort());
	}
}
