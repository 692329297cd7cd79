/*
 * Tracks one transaction process and the nodes that take part in it, delegating commit, rollback
 * and all timeout decisions to its coordinator. associate starts each node with a child pid and
 * keeps only nodes that answer WORKING, and the coordinator hears about every attempt. commit and
 * rollback share a completing flag, tested under the object's lock, that rejects a concurrent or
 * repeated completion. Moving to COMPLETED through setState2 releases every node and cuts the link
 * to the coordinator. A process-level timer set by setStartTimeout reports to the coordinator, and
 * once the process is TIMED_OUT each node gets processTimeout.
 */
package com.galvedor.txp.impl;

import com.galvedor.timeout.ITimeoutListener;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPConcurrentCompletionException;
import com.galvedor.txp.TXPException;
import com.galvedor.txp.TXPNodeAssociationFailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TXProcessImpl implements ITimeoutListener, ITXProcess {

	// Identification
	ITXPid pid;

	// Timeout
	long startTimeout = -1;
	ITimeoutTask processTimeoutTask;

	// Policy
	ITXPPolicy localPolicy;
	
	// Participating nodes
	List<ITXPNode> nodes = new ArrayList<ITXPNode>();

	// Context
	TXPCoordinatorImpl coordinator;

	// State
	State state = State.NONE;

	// Logging
	ITXProcessLogger logger;

	// Attributes
	HashMap<String, Object> attributes = new HashMap<String, Object>();

	// Helpers
	long nodeCounter = 0;
	boolean completing;

	public void useLocalPolicy(ITXPPolicy localPolicy) {
		ITXProcessLogger logger = log();
		this.localPolicy = localPolicy;
		logger.usingLocalPolicy(localPolicy);
		coordinator.setLocalPolicy(this, localPolicy);
	}

	public ITXPPolicy getLocalPolicy() {
		return localPolicy;
	}

	public ITXPid getPid() {
		return pid;
	}

	public long getTimeout() {
		return startTimeout;
	}

	public void associate(ITXPNode node) {
		// Generate node pid.
		ITXPid npid = TXPidFactory.newNode(pid, nextNodeId());

		// Try to get the node to be ready to work as a part of a process.
		ITXPNode.State state = ITXPNode.State.FAILED;
		try {
			state = node.begin(this, npid);
		} catch (Throwable t) {
			log().error("Node: [" + npid + "] Association failure:", t);
		}
		try {
			if (state != ITXPNode.State.WORKING) {
				throw log().error(null, new TXPNodeAssociationFailed("Node: [" + npid + "] association failed"));
			}
			synchronized (nodes) {
				nodes.add(node);
			}
		} finally {
			// This runs on failure too, so the coordinator hears about every attempt along with
			// the state that decided it.
			log().nodeAssociated(node, state);
			coordinator.onNodeAssociated(this, node, state);
		}
	}

	void removeNode(ITXPNode node) {
		synchronized (nodes) {
			nodes.remove(node);
		}
		node.forget(this);
		log().nodeDisassociated(node);
		coordinator.onNodeDisassociated(this, node);
	}

	/**
	 * Returns true for an empty node list.
	 */
	boolean allNodesWorking() {
		synchronized (nodes) {
			for (ITXPNode node : nodes) {
				if (node.getState() != ITXPNode.State.WORKING)
					return false;
			}
			return true;
		}
	}

	/**
	 * Returns a new snapshot list, or an immutable empty list when there are no nodes.
	 */
	List<ITXPNode> getOkNodes() {
		synchronized (nodes) {
			if (nodes.isEmpty())
				return Collections.emptyList();
			List<ITXPNode> result = new ArrayList<ITXPNode>();
			for (ITXPNode node : nodes) {
				if (node.getState() == ITXPNode.State.OK) {
					result.add(node);
				}
			}
			return result;
		}
	}

	public State getState() {
		return state;
	}

	public void ready(ITXPNode node, ITXPNode.State state) {
		coordinator.ready(this, node, state);
	}

	public void timeout(ITXPNode node) {
		ITXProcessLogger logger = log();
		logger.nodeTimedOut(node);
		coordinator.onNodeTimeoutSignaled(this, node);
	}

	public void commit() throws TXPException {
		// Test and set state in sync.
		synchronized (this) {
			// The completing flag and the COMPLETED check are tested and set under one lock, so a
			// second commit or rollback fails fast instead of running alongside the first.
			if (this.completing) {
				throw log().error(null, new TXPConcurrentCompletionException("Concurrent attempt to complete the process."));
			}
			if (state == State.COMPLETED) {
				throw log().error(null, new TXPConcurrentCompletionException("The process is already completed."));
			}
			completing = true;
		}
		try {
			log().commitRequested();
			coordinator.commit(this);
		} finally {
			// The flag is cleared even if the coordinator throws, so a failed commit can be
			// attempted again; commitCompleted is logged only on success.
			synchronized (this) {
				completing = false;
			}
		}
		log().commitCompleted();
	}

	public void rollback() throws TXPException {
		// Test and set state in sync.
		synchronized (this) {
			if (this.completing) {
				throw log().error(null, new TXPConcurrentCompletionException("Concurrent attempt to complete the process."));
			}
			if (state == State.COMPLETED) {
				throw log().error(null, new TXPConcurrentCompletionException("The process is already completed."));
			}
			completing = true;
		}
		try {
			// Cancelling the process timer first keeps onTimeout from firing while the rollback is
			// under way.
			cancelProcessTimeout();
			log().rollbackRequested();
			setState2(State.ROLLBACK);
			coordinator.rollback(this);
		} finally {
			synchronized (this) {
				completing = false;
			}
		}
		log().rollbackCompleted();
	}

	public void addAttribute(String key, Object attribute) {
		attributes.put(key, attribute);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Object removeAttribute(String key) {
		return attributes.remove(key);
	}

	protected TXProcessImpl(ITXPid pid, TXPCoordinatorImpl coordinator) {
		this.pid = pid;
		this.coordinator = coordinator;
		// We have dependency to coordinator now so we can finally initialize
		// the logger.
		this.logger = coordinator.getLoggerFactory().getProcessLogger(this);
		// The coordinator is told about the process only once the logger exists.
		log().created();
		coordinator.onProcessCreated(this);
	}

	public void setStartTimeout(long timeout) {
		startTimeout = timeout;
		// With -1 the process gets no timer, and getRemainingTime then returns its sentinel.
		if (this.startTimeout != -1) {
			processTimeoutTask = TimerEngine.getSystemInstance().registerTimeout(startTimeout, null, this);
		}
	}

	void setState2(ITXProcess.State newState) {
		synchronized (this) {
			// The stored state is whatever the logger returns.
			this.state = log().setState(newState);
		}
		if (newState == State.COMPLETED) {
			cancelProcessTimeout();
			// Errors from a node are swallowed, so one failing node cannot stop the others from
			// being released.
			for (ITXPNode node : nodes) {
				try {
					// Let node forget about the process.
					node.forget(this);
					// Notify the coordinator about the node having been
					// disassociated from the process.
					this.coordinator.onNodeDisassociated(this, node);
				} catch (Throwable t) {
				}
			}
			// Clear the nodes and break the link to the coordinator before
			// notifying the coordinator of the completion.
			TXPCoordinatorImpl coordinator = this.coordinator;
			synchronized (this) {
				nodes.clear();
				this.coordinator = null;
			}
			log().completed();
			// Uses the local copy, because the field is already null; after this, onTimeout finds
			// no coordinator.
			coordinator.onProcessCompleted(this);
		}
	}

	/**
	 * Synchronized so that concurrent associations never share an id.
	 */
	synchronized long nextNodeId() {
		return ++nodeCounter;
	}

	/* ITimeoutListener */
	@Override
	public void onTimeout() {
		// Cleared first, so cancelProcessTimeout and getRemainingTime treat the timer as gone.
		processTimeoutTask = null;
		log().timedOut();
		// Read once into a local, because completion may set the field to null at the same time.
		TXPCoordinatorImpl coordinator = this.coordinator;
		if (coordinator != null) {
			coordinator.onProcessTimeoutSignaled(this);
		}
		// The state is checked after the coordinator callback, so the coordinator decides whether
		// nodes receive processTimeout.
		if (state == State.TIMED_OUT) {
			for (ITXPNode node : nodes) {
				node.processTimeout(this);
			}
		}
	}

	void cancelProcessTimeout() {
		// Setting the field to null before cancelling makes a repeat call a no-op.
		ITimeoutTask to = processTimeoutTask;
		if (to != null) {
			processTimeoutTask = null;
			to.cancelTimeout();
		}
	}

	protected ITXProcessLogger log() {
		return logger;
	}

	@Override
	public long getRemainingTime() {
		ITimeoutTask task = processTimeoutTask;
		// With no pending timer, the sentinel Long.MIN_VALUE + 1 is returned instead of a time.
		return task != null ? task.getRemainingTime() : -9223372036854775807L;
	}
}
