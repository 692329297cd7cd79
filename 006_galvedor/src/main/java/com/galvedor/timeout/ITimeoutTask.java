package com.galvedor.timeout;

/**
 * A registered timeout.
 */
public interface ITimeoutTask {

	/**
	 * Cancels the timeout; the listener is not called if it has not been called yet.
	 */
	void cancelTimeout();

	/**
	 * True once the timeout has expired (its listener is then called).
	 */
	boolean hasTimedOut();

	/**
	 * Milliseconds until the timeout expires, 0 once it has expired or been cancelled.
	 */
	long getRemainingTime();
}
