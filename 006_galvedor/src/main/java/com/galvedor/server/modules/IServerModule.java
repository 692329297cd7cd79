package com.galvedor.server.modules;

import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;

/**
 * A module loaded into the server at start (command-line option -module), e.g. the load balancer.
 *
 * @param <T>
 *            Type of the object accepted by the end point constructor of the module.
 */
public interface IServerModule<T> {

	String getModuleName();

	/**
	 * Part of the interface as spelled; renaming it breaks every module that implements it.
	 */
	String getModuleDescripion();

	/**
	 * Initializes the module when it is added to the server.
	 *
	 * @return The end point constructor of the module, or {@code null} if it has none.
	 */
	IEndPointConstructor<T> initialize(IServer server) throws Exception;

	/**
	 * Called when the server has started and loaded the applications.
	 */
	void onServerReady(IServer server);

	void dispose();

	/**
	 * Processes a command-line option that the server does not know.
	 *
	 * @param args
	 *            The command-line arguments.
	 * @param value
	 *            The value of the option.
	 * @param index
	 *            Index in args after the value (the option name is at index - 2).
	 * @return The number of arguments consumed counting the value, 0 if the option is not the module's.
	 */
	default int processServerArg(String[] args, String value, int index) {
		// Returning 0 leaves the option unclaimed. For "-opt v" at args[3] and args[4], value is
		// "v", index is 5, and 1 consumes the value.
		return 0;
	}

}
