package com.galvedor.txp;

/**
 * A process was asked to complete (commit or roll back) while it is already completing or completed.
 */
public class TXPConcurrentCompletionException extends TXPException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends TXPException, so catching that also catches this one.
	 */
	public TXPConcurrentCompletionException(String message) {
		super(message);
	}
}
