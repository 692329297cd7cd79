package com.galvedor.virtual;

/**
 * Kind of {@link VirtualThreadGroup}.
 */
public enum ThreadGroupType {
	/** The system threads of the server */
	SYSTEM,
	/** A session of the server itself (server, license manager, monitor, external modules) */
	SERVER_SESSION,
	/** A client session (designer, Java or JavaScript client) */
	CLIENT_SESSION,
	/** A VirtualSpace viewer session */
	VSVIEWER_SESSION,
	/** The web server pool */
	WEB_SERVER
}
