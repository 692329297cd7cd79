/*
 * Base for transaction-process participants: a node reports its state to its owning process
 * through ready(). When that state is OK and the timeout is not -1, it also arms a system timer
 * with itself as the listener. When that timer fires, onTimeout marks the node as timed out while
 * waiting and tells the process. timeout() and processTimeout() are called from outside to record
 * that the node or the whole process timed out. Retry, undo and recover refuse by default, and
 * every method that logs needs createLogger() to have run first.
 */
package com.galvedor.txp.impl;

import com.galvedor.timeout.ITimeoutListener;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;

public abstract class AbstractTXPNode implements ITimeoutListener, ITXPNode {

	// Identification
	protected ITXPid pid;
	protected State state = State.NONE;
	
	// Process
	protected ITXProcess process;

	// Timeout
	protected long timeout = -1;
	protected ITimeoutTask timeoutTask;

	// Logging
	protected ITXPNodeLogger txplog;

	// State
	protected volatile boolean hasTimedOutWaiting = false;
	protected volatile boolean hasTimedOut = false;
	protected volatile boolean hasProcessTimedOut = false;

	@Override
	public ITXPid getPid() {
		return pid;
	}

	@Override
	public boolean isIdempotent() {
		return false;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		ITXPNodeLogger logger = log();
		this.timeout = timeout;
		logger.settingTimeout(timeout);
	}

	/**
	 * Default refusal: each of these returns UNABLE, passed through the logger, which hands back
	 * the state it returns.
	 */
	@Override
	public State retry(ITXProcess process) {
		return log().returnedState(State.UNABLE);
	}

	@Override
	public State undo(ITXProcess process) {
		return log().returnedState(State.UNABLE);
	}

	@Override
	public State recover(ITXProcess process) {
		return log().returnedState(State.UNABLE);
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void timeout(ITXProcess process) {
		hasTimedOut = true;
		log().timedOut(process);
	}

	@Override
	public void processTimeout(ITXProcess process) {
		hasProcessTimedOut = true;
		log().processTimedOut(process);
	}

	// BUGBUG: We need to determine how to setState to TIMED_OUT state.
	@Override
	public void onTimeout() {
		hasTimedOutWaiting = true;
		log().timedOut();
		
		// Notify the process.
		process.timeout(this);
	}

	@Override
	public boolean hasTimedOut() {
		return this.hasTimedOut;
	}

	@Override
	public boolean hasProcessTimedOut() {
		return this.hasProcessTimedOut;
	}

	protected ITXProcess getProcess() {
		return this.process;
	}

	/**
	 * The process must already be assigned. The state is reported before the timer is armed, so a
	 * node that is not OK never gets a timer.
	 */
	protected void ready() {
		getProcess().ready(this, getState());

		if (getState() == State.OK && timeout != -1) {
			timeoutTask = TimerEngine.getSystemInstance().registerTimeout(timeout, null, this);
		}

		log().ready();
	}

	protected boolean hasTimedOutWaiting() {
		return this.hasTimedOutWaiting;
	}

	/**
	 * Clearing the field before cancelling makes a repeat call a no-op, and a task that has
	 * already fired is left alone.
	 */
	protected void cancelTimeout() {
		ITimeoutTask to = this.timeoutTask;
		if (to != null) {
			this.timeoutTask = null;
			if (!to.hasTimedOut())
				to.cancelTimeout();
		}
	}

	protected void createLogger() {
		txplog = new TXPNodeLogger();
	}

	protected ITXPNodeLogger log() {
		return txplog;
	}
}
