package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXProcess;

/**
 * Logs the life of a process.
 */
public interface ITXProcessLogger {

	void created();

	void usingLocalPolicy(ITXPPolicy policy);

	/**
	 * Called with the state begin returned, WORKING or FAILED.
	 */
	void nodeAssociated(ITXPNode node, ITXPNode.State state);

	void nodeDisassociated(ITXPNode node);

	void nodeTimedOut(ITXPNode node);

	void commitRequested();

	void commitCompleted();

	void rollbackRequested();

	void rollbackCompleted();

	/**
	 * The whole process took longer than its timeout.
	 */
	void timedOut();

	void completed();

	/**
	 * Logs the new state of the process.
	 * @return the state
	 */
	ITXProcess.State setState(ITXProcess.State state);

	/**
	 * Logs an error.
	 * @param message the message, null to use the one of the throwable
	 * @return the throwable
	 */
	<T extends Throwable> T error(String message, T t);
}
