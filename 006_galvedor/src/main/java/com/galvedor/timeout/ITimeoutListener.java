package com.galvedor.timeout;

/**
 * Called when a registered timeout expires.
 */
public interface ITimeoutListener {

	/**
	 * Runs in the executor given at registration, or else in the engine's own.
	 */
	void onTimeout();
}
