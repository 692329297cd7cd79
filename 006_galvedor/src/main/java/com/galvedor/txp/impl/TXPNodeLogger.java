/*
 * Writes the events of a node to the server log: routine steps at level fine, the three kinds of
 * timeout as warnings and errors as severe with the throwable.
 */
package com.galvedor.txp.impl;

import com.galvedor.ILog;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXProcess;

/**
 * Node logger writing to the server log: the life of the node at level fine, timeouts as warnings.
 */
public class TXPNodeLogger implements ITXPNodeLogger {

	@Override
	public void settingTimeout(long timeout) {
		ILog.FINE(getClass(), "Node timeout set to " + timeout + " ms");
	}

	@Override
	public ITXPNode.State returnedState(ITXPNode.State state) {
		ILog.FINE(getClass(), "Node returned state " + state);
		return state;
	}

	@Override
	public void ready() {
		ILog.FINE(getClass(), "Node is ready");
	}

	@Override
	public void timedOut() {
		ILog.WARNING(getClass(), "Node timed out waiting for its process");
	}

	@Override
	public void timedOut(ITXProcess process) {
		ILog.WARNING(getClass(), "Node timed out in process [" + process.getPid() + "]");
	}

	@Override
	public void processTimedOut(ITXProcess process) {
		ILog.WARNING(getClass(), "Process [" + process.getPid() + "] of the node timed out");
	}

	@Override
	public <T extends Throwable> T error(String message, T t) {
		// A null message falls back to the throwable's message; String.valueOf writes "null" when
		// that is null too. Returning t lets a caller write throw error(msg, t).
		ILog.SEVERE(getClass(), message != null ? message : String.valueOf(t.getMessage()), t);
		return t;
	}
}
