package com.galvedor.txp;

/**
 * A transaction process could not be completed as asked.
 */
public class TXPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so the throws clauses are there only as documentation.
	 */
	public TXPException(String message) {
		super(message);
	}

	public TXPException(String message, Throwable cause) {
		super(message, cause);
	}
}
