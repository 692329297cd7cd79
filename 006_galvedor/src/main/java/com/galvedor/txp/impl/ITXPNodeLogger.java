package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXProcess;

/**
 * Logs the life of a node.
 */
public interface ITXPNodeLogger {

	/**
	 * Called with the node timeout in milliseconds.
	 */
	void settingTimeout(long timeout);

	/**
	 * Logs the state a node returns to its process.
	 * @return the state
	 */
	ITXPNode.State returnedState(ITXPNode.State state);

	void ready();

	/**
	 * The node waited longer than its timeout.
	 */
	void timedOut();

	/**
	 * The process told the node that it waited too long.
	 */
	void timedOut(ITXProcess process);

	/**
	 * The process told the node that the process itself timed out.
	 */
	void processTimedOut(ITXProcess process);

	/**
	 * Logs an error.
	 * @param message the message, null to use the one of the throwable
	 * @return the throwable
	 */
	<T extends Throwable> T error(String message, T t);
}
