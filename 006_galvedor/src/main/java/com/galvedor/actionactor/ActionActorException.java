package com.galvedor.actionactor;

/**
 * An action actor could not do its work.
 */
public class ActionActorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionActorException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying failure.
	 */
	public ActionActorException(String message, Throwable cause) {
		super(message, cause);
	}
}
