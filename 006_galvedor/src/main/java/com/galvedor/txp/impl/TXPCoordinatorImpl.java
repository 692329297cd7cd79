/*
 * Keeps the processes of this coordinator in a concurrent map keyed by pid: onProcessCreated adds
 * a process and onProcessCompleted removes it. It reacts to node and process timeouts by marking a
 * process TIMED_OUT or rolling it back, and drives commit and rollback across the nodes of each
 * process. Any change to a process's state or its completing flag is made or checked while holding
 * the process's own monitor, and nodes are always called outside that lock. Every commit, retry,
 * rollback and undo call on a node goes through call, which turns a throw into FAILED so the loops
 * over the other nodes keep going.
 */
package com.galvedor.txp.impl;

import com.galvedor.ILog;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.txp.ITXPNode;
import com.galvedor.txp.ITXPPolicy;
import com.galvedor.txp.ITXPid;
import com.galvedor.txp.ITXProcess;
import com.galvedor.txp.TXPException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The coordinator of the processes of a server: a process commits when all its nodes are ready (OK or
 * READ_ONLY), node by node; when a node failed, the process timed out or a node can't commit, the
 * nodes not yet committed are rolled back, and those already committed are undone where they can.
 */
public class TXPCoordinatorImpl implements ITXPCoordinator {

	/**
	 * One factory for all processes of this coordinator, handed out by getLoggerFactory.
	 */
	private final TXPLoggerFactory loggerFactory = new TXPLoggerFactory();

	/** No commit retries. */
	private final ITXPPolicy defaultPolicy = () -> 0;

	/** The processes created and not yet completed. */
	private final Map<ITXPid, TXProcessImpl> processes = new ConcurrentHashMap<ITXPid, TXProcessImpl>();

	/**
	 * Nothing is put in processes here; the process enters the map only when onProcessCreated is
	 * called for it, and setLocalPolicy rejects it until then.
	 */
	@Override
	public ITXProcess createProcess(long timeout) {
		TXProcessImpl process = new TXProcessImpl(TXPidFactory.newProcess(), this);
		process.setStartTimeout(timeout);
		return process;
	}

	TXPLoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	/**
	 * Keyed by pid, so a second call for the same pid replaces the earlier entry.
	 */
	void onProcessCreated(TXProcessImpl process) {
		processes.put(process.getPid(), process);
	}

	/**
	 * Removing a pid that is not in the map does nothing.
	 */
	void onProcessCompleted(TXProcessImpl process) {
		processes.remove(process.getPid());
	}

	/**
	 * Rejects a process whose pid is not in the map, then, under the process lock, one that is
	 * completing or already COMPLETED; otherwise it returns without a throw.
	 */
	void setLocalPolicy(TXProcessImpl process, ITXPPolicy policy) {
		if (!processes.containsKey(process.getPid())) {
			throw new TXPException("Process [" + process.getPid() + "] is not active");
		}
		synchronized (process) {
			if (process.completing || process.getState() == ITXProcess.State.COMPLETED) {
				throw new TXPException("Process [" + process.getPid() + "] is completing, its policy can't change");
			}
		}
	}

	/**
	 * Only an association in state WORKING matters. It moves a NONE process to WORKING, and tells
	 * the node at once when the process has already timed out.
	 */
	void onNodeAssociated(TXProcessImpl process, ITXPNode node, ITXPNode.State state) {
		if (state != ITXPNode.State.WORKING) {
			return;
		}
		boolean timedOut;
		synchronized (process) {
			if (process.getState() == ITXProcess.State.NONE) {
				process.setState2(ITXProcess.State.WORKING);
			}
			timedOut = process.getState() == ITXProcess.State.TIMED_OUT;
		}
		// The node is told after the lock is released, so its code never runs while holding the
		// process monitor.
		if (timedOut) {
			node.processTimeout(process);
		}
	}

	/**
	 * Only logs, at level finer; the process state is not touched.
	 */
	void onNodeDisassociated(TXProcessImpl process, ITXPNode node) {
		ILog.FINER(getClass(), "Node [" + node.getPid() + "] left process [" + process.getPid() + "] in state " + node.getState());
	}

	/**
	 * A node finished its work. The work of a process that timed out or is rolled back is rolled back at once.
	 */
	void ready(TXProcessImpl process, ITXPNode node, ITXPNode.State state) {
		// Only a node that reports OK is handled. Its work is rolled back at once when the process
		// is already TIMED_OUT or ROLLBACK, since that process will never commit. The state is
		// read here without the process lock.
		if (state != ITXPNode.State.OK) {
			return;
		}
		ITXProcess.State processState = process.getState();
		if (processState == ITXProcess.State.TIMED_OUT || processState == ITXProcess.State.ROLLBACK) {
			rollbackNode(process, node);
		}
	}

	/**
	 * A node waited too long for the process to complete: the process is rolled back.
	 */
	void onNodeTimeoutSignaled(TXProcessImpl process, ITXPNode node) {
		// The node is told first. The process is left alone when it is completing, committing or
		// COMPLETED; otherwise it is rolled back outside the lock.
		node.timeout(process);
		synchronized (process) {
			ITXProcess.State processState = process.getState();
			if (process.completing || processState == ITXProcess.State.COMMIT || processState == ITXProcess.State.COMPLETED) {
				return;
			}
		}
		try {
			process.rollback();
		} catch (TXPException e) {
			// Completed meanwhile by its owner.
		}
	}

	/**
	 * The process took longer than its timeout: it is marked TIMED_OUT unless it is completing, and
	 * can then only be rolled back.
	 */
	void onProcessTimeoutSignaled(TXProcessImpl process) {
		// Only NONE or WORKING become TIMED_OUT; COMMIT, ROLLBACK and COMPLETED are kept, and so
		// is any state while completing is set.
		synchronized (process) {
			ITXProcess.State processState = process.getState();
			if (!process.completing && (processState == ITXProcess.State.NONE || processState == ITXProcess.State.WORKING)) {
				process.setState2(ITXProcess.State.TIMED_OUT);
			}
		}
	}

	void commit(TXProcessImpl process) throws TXPException {
		// A timed-out process is aborted, which rolls back all its nodes, and the commit then
		// fails.
		if (process.getState() == ITXProcess.State.TIMED_OUT) {
			abort(process);
			throw new TXPException("Process [" + process.getPid() + "] timed out: rolled back");
		}
		// Every node must be OK, READ_ONLY or COMPLETED; a single node still WORKING or FAILED
		// aborts the whole process before anything is committed.
		for (ITXPNode node : nodesOf(process)) {
			ITXPNode.State state = node.getState();
			if (state != ITXPNode.State.OK && state != ITXPNode.State.READ_ONLY && state != ITXPNode.State.COMPLETED) {
				abort(process);
				throw new TXPException("Node: [" + node.getPid() + "] is " + state + ": process [" + process.getPid() + "] rolled back");
			}
		}
		// The timeout is cancelled before COMMIT is set; once in COMMIT, both timeout handlers
		// leave the process alone.
		process.cancelProcessTimeout();
		process.setState2(ITXProcess.State.COMMIT);
		ITXPPolicy policy = policyOf(process);
		List<ITXPNode> committed = new ArrayList<ITXPNode>();
		ITXPNode failed = null;
		// Example with nodes A, B and C: A commits, B fails, so A is undone and C is rolled back
		// without a commit attempt; the process ends COMPLETED and the exception names B.
		for (ITXPNode node : process.getOkNodes()) {
			if (failed != null) {
				rollbackNode(process, node);
			} else if (commitNode(process, node, policy)) {
				committed.add(node);
			} else {
				failed = node;
				for (ITXPNode done : committed) {
					undoNode(process, done);
				}
			}
		}
		// COMPLETED is set even when a node failed, before the exception is thrown.
		process.setState2(ITXProcess.State.COMPLETED);
		if (failed != null) {
			throw new TXPException("Node: [" + failed.getPid() + "] failed to commit: process [" + process.getPid() + "] rolled back");
		}
	}

	/**
	 * All nodes are tried even after one fails. The process ends COMPLETED, and the failed pids
	 * are listed last-associated first, e.g. "3.2, 3.1".
	 */
	void rollback(TXProcessImpl process) throws TXPException {
		List<ITXPNode> failed = rollbackNodes(process);
		process.setState2(ITXProcess.State.COMPLETED);
		if (!failed.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (ITXPNode node : failed) {
				sb.append(sb.length() == 0 ? "" : ", ").append(node.getPid());
			}
			throw new TXPException("Node(s) of process [" + process.getPid() + "] failed to roll back: " + sb);
		}
	}

	/**
	 * Failures of single nodes are ignored here; the callers throw their own exception after the
	 * abort.
	 */
	private void abort(TXProcessImpl process) {
		process.cancelProcessTimeout();
		process.setState2(ITXProcess.State.ROLLBACK);
		rollbackNodes(process);
		process.setState2(ITXProcess.State.COMPLETED);
	}

	/**
	 * Rolls back the nodes, the last associated first.
	 * @return the nodes that failed to roll back
	 */
	private List<ITXPNode> rollbackNodes(TXProcessImpl process) {
		List<ITXPNode> nodes = nodesOf(process);
		List<ITXPNode> failed = new ArrayList<ITXPNode>();
		// Walks from the last index down to 0.
		for (int i = nodes.size(); --i >= 0;) {
			ITXPNode node = nodes.get(i);
			if (!rollbackNode(process, node)) {
				failed.add(node);
			}
		}
		return failed;
	}

	private boolean rollbackNode(TXProcessImpl process, ITXPNode node) {
		ITXPNode.State state = node.getState();
		// A node in NONE or COMPLETED counts as rolled back and is not called.
		if (state == ITXPNode.State.NONE || state == ITXPNode.State.COMPLETED) {
			return true;
		}
		return call(process, node, "rollback", () -> node.rollback(process)) == ITXPNode.State.COMPLETED;
	}

	/**
	 * One commit, then up to getCommitRetries retries while the state is not COMPLETED; UNABLE
	 * stops the retries early. With 2 retries: commit FAILED, retry FAILED, retry COMPLETED gives
	 * true. The default policy allows one attempt only.
	 */
	private boolean commitNode(TXProcessImpl process, ITXPNode node, ITXPPolicy policy) {
		ITXPNode.State state = call(process, node, "commit", () -> node.commit(process));
		for (int retries = policy.getCommitRetries(); state != ITXPNode.State.COMPLETED && retries > 0; --retries) {
			state = call(process, node, "commit retry", () -> node.retry(process));
			if (state == ITXPNode.State.UNABLE) {
				break;
			}
		}
		return state == ITXPNode.State.COMPLETED;
	}

	private void undoNode(TXProcessImpl process, ITXPNode node) {
		ITXPNode.State state = call(process, node, "undo", () -> node.undo(process));
		// An undo failure is logged but not thrown: the node stays committed and the loop goes on.
		if (state != ITXPNode.State.COMPLETED) {
			ILog.SEVERE(getClass(), "Process [" + process.getPid() + "]: node [" + node.getPid() + "] is committed and could not be undone, state " + state);
		}
	}

	/**
	 * Catches any Throwable, Errors included, logs it through the process logger and reports
	 * FAILED.
	 */
	private ITXPNode.State call(TXProcessImpl process, ITXPNode node, String what, Supplier<ITXPNode.State> action) {
		try {
			return action.get();
		} catch (Throwable t) {
			process.log().error("Node: [" + node.getPid() + "] " + what + " failed", t);
			return ITXPNode.State.FAILED;
		}
	}

	/**
	 * Without a local policy the default is used, which allows zero retries.
	 */
	private ITXPPolicy policyOf(TXProcessImpl process) {
		ITXPPolicy policy = process.getLocalPolicy();
		return policy != null ? policy : defaultPolicy;
	}

	private static List<ITXPNode> nodesOf(TXProcessImpl process) {
		// The list is copied under its own lock, so later changes to it don't affect the loops,
		// and the nodes are called without holding that lock.
		synchronized (process.nodes) {
			return new ArrayList<ITXPNode>(process.nodes);
		}
	}
}
