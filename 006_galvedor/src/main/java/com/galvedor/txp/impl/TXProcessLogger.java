/*
 * Writes the events of one process to the server log. Each entry is prefixed with a tag built once
 * from the process pid, routine steps go through fine at level fine, timeouts are warnings and
 * errors are severe with the throwable attached.
 */
package com.galvedor.txp.impl;

import com.galvedor.ILog;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXProcess;

/**
 * Process logger writing to the server log, each entry prefixed with the process id: the life of the
 * process at level fine, timeouts as warnings.
 */
public class TXProcessLogger implements ITXProcessLogger {

	/**
	 * Built in the constructor from the pid, e.g. "Process [7] ", so getPid is read only once.
	 */
	private final String prefix;

	public TXProcessLogger(ITXProcess process) {
		this.prefix = "Process [" + process.getPid() + "] ";
	}

	private void fine(String message) {
		ILog.FINE(getClass(), prefix + message);
	}

	@Override
	public void created() {
		fine("created");
	}

	@Override
	public void usingLocalPolicy(ITXPPolicy policy) {
		fine("using local policy " + policy);
	}

	@Override
	public void nodeAssociated(ITXPNode node, ITXPNode.State state) {
		fine("node [" + node.getPid() + "] associated, state " + state);
	}

	@Override
	public void nodeDisassociated(ITXPNode node) {
		fine("node [" + node.getPid() + "] disassociated");
	}

	@Override
	public void nodeTimedOut(ITXPNode node) {
		ILog.WARNING(getClass(), prefix + "node [" + node.getPid() + "] timed out");
	}

	@Override
	public void commitRequested() {
		fine("commit requested");
	}

	@Override
	public void commitCompleted() {
		fine("committed");
	}

	@Override
	public void rollbackRequested() {
		fine("rollback requested");
	}

	@Override
	public void rollbackCompleted() {
		fine("rolled back");
	}

	@Override
	public void timedOut() {
		ILog.WARNING(getClass(), prefix + "timed out");
	}

	@Override
	public void completed() {
		fine("completed");
	}

	@Override
	public ITXProcess.State setState(ITXProcess.State state) {
		fine("state " + state);
		return state;
	}

	@Override
	public <T extends Throwable> T error(String message, T t) {
		// A null message falls back to t.getMessage(); when that is null too, string concatenation
		// logs "Process [7] null".
		ILog.SEVERE(getClass(), prefix + (message != null ? message : t.getMessage()), t);
		return t;
	}
}
