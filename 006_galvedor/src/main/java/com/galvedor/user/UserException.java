package com.galvedor.user;

/**
 * Thrown when an operation on a user (sign-in, sign-up, lookup) fails.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserException(String message) {
		super(message);
	}

	/**
	 * The underlying failure stays reachable through getCause.
	 */
	public UserException(String message, Throwable cause) {
		super(message, cause);
	}
}
