package com.galvedor.server;

/**
 * Listener of the server shut-down, see {@link ServerShell#addDisposeListener(IServerDisposeListener)}.
 */
public interface IServerDisposeListener {

	/**
	 * The server begins shutting down: the applications and modules are still loaded.
	 */
	void onDispose(ServerShell server);

	/**
	 * The server has shut down.
	 */
	void onDisposed(ServerShell server);

}
