package com.galvedor.txp;

/**
 * Creates transaction processes and carries out their completion.
 */
public interface ITXPCoordinator {

	/**
	 * Creates a new process.
	 * @param timeout milliseconds the process may take, -1 for no limit
	 */
	ITXProcess createProcess(long timeout);
}
