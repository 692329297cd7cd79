package com.galvedor.txp;

/**
 * How a coordinator completes a process.
 */
public interface ITXPPolicy {

	/**
	 * Number of times a node whose commit failed is asked to retry it before the node is undone.
	 */
	int getCommitRetries();
}
