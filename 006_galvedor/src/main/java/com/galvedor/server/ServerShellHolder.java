package com.galvedor.server;

import java.io.File;

/**
 * Holds the last created server for code that has no other way to reach it.
 */
public final class ServerShellHolder {

	/**
	 * Volatile so that a holder set by one thread is seen whole by the others; each new server
	 * replaces the holder.
	 */
	private static volatile ServerShellHolder instance;

	private final ServerShell serverShell;

	private ServerShellHolder(ServerShell serverShell) {
		this.serverShell = serverShell;
	}

	static void setInstance(ServerShell serverShell) {
		instance = new ServerShellHolder(serverShell);
	}

	/**
	 * @return The holder of the server; throws an IllegalStateException if no server has been created.
	 */
	public static ServerShellHolder getInstance() {
		// Read once into a local so the null check and the return see the same holder.
		final ServerShellHolder holder = instance;
		if (holder == null)
			throw new IllegalStateException("No server is created");
		return holder;
	}

	/**
	 * @return The configuration file of the server.
	 */
	public File getServerConfigFile() {
		return serverShell.getServerConfigFile();
	}

}
