package com.galvedor.txp;

/**
 * A transaction process: nodes are associated with it, do their work, and are then all committed or
 * all rolled back.
 */
public interface ITXProcess {

	/**
	 * TIMED_OUT is set only from NONE or WORKING, and makes a commit roll back and throw. Every
	 * commit and rollback ends in COMPLETED, even when nodes failed.
	 */
	enum State {
		/** Created, no node yet. */
		NONE,
		/** Nodes are associated and working. */
		WORKING,
		/** Being committed. */
		COMMIT,
		/** Being rolled back. */
		ROLLBACK,
		/** The process timed out: it can only be rolled back. */
		TIMED_OUT,
		/** Committed or rolled back, the nodes are released. */
		COMPLETED
	}

	ITXPid getPid();

	State getState();

	/**
	 * Milliseconds the process may take from its start, -1 for no limit.
	 */
	long getTimeout();

	/**
	 * Milliseconds left before the process times out, a negative number when it has no timeout.
	 */
	long getRemainingTime();

	/**
	 * Makes the policy the one used for this process instead of the coordinator's.
	 */
	void useLocalPolicy(ITXPPolicy localPolicy);

	/**
	 * Null when none is set; the coordinator then allows no commit retries.
	 */
	ITXPPolicy getLocalPolicy();

	/**
	 * Makes the node begin its work as a part of the process.
	 * @throws TXPNodeAssociationFailed when the node can't begin
	 */
	void associate(ITXPNode node);

	/**
	 * Called by a node when its work is done, with its state (OK, READ_ONLY or FAILED).
	 */
	void ready(ITXPNode node, ITXPNode.State state);

	/**
	 * Called by a node that waited longer than its timeout.
	 */
	void timeout(ITXPNode node);

	/**
	 * Commits all nodes; when one can't commit, those not yet committed are rolled back.
	 * @throws TXPException when the process could not be committed
	 */
	void commit() throws TXPException;

	/**
	 * Rolls back all nodes.
	 */
	void rollback() throws TXPException;

	void addAttribute(String key, Object attribute);

	Object getAttribute(String key);

	Object removeAttribute(String key);
}
