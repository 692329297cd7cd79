package com.galvedor.txp;

/**
 * A participant of a transaction process: it begins its work when associated with the process,
 * tells the process when its work is ready, and then commits or rolls back as the process decides.
 */
public interface ITXPNode {

	/**
	 * The coordinator commits only when every node is OK, READ_ONLY or COMPLETED. Rollback skips
	 * nodes in NONE or COMPLETED.
	 */
	enum State {
		/** Not part of a process. */
		NONE,
		/** Associated and doing its work. */
		WORKING,
		/** Work done, waiting to be committed or rolled back. */
		OK,
		/** Work done without changes: nothing to commit or roll back. */
		READ_ONLY,
		/** The work failed, nothing remains to commit. */
		FAILED,
		/** The node can't do what was asked. */
		UNABLE,
		/** Committed or rolled back. */
		COMPLETED
	}

	ITXPid getPid();

	/**
	 * The coordinator reads this before deciding to commit, roll back or skip the node.
	 */
	State getState();

	/**
	 * Tells if the node's work can be repeated without harm.
	 */
	boolean isIdempotent();

	/**
	 * Milliseconds the node waits for the process to complete once it is ready, -1 for no limit.
	 */
	long getTimeout();

	/**
	 * Associates the node with a process.
	 * @return WORKING when the node is ready to work as a part of the process, else FAILED
	 */
	State begin(ITXProcess process, ITXPid nodePid);

	/**
	 * Makes the work of the node permanent: COMPLETED on success, else FAILED.
	 */
	State commit(ITXProcess process);

	/**
	 * Discards the work of the node: COMPLETED on success, else FAILED.
	 */
	State rollback(ITXProcess process);

	/**
	 * Retries a failed commit.
	 */
	State retry(ITXProcess process);

	/**
	 * Reverts a commit already done.
	 */
	State undo(ITXProcess process);

	/**
	 * Brings the node to a known state after a failure.
	 */
	State recover(ITXProcess process);

	/**
	 * The node is no longer a part of the process: it releases what it holds for it.
	 */
	void forget(ITXProcess process);

	/**
	 * The node waited longer than its timeout for the process.
	 */
	void timeout(ITXProcess process);

	/**
	 * The process timed out.
	 */
	void processTimeout(ITXProcess process);

	boolean hasTimedOut();

	boolean hasProcessTimedOut();
}
