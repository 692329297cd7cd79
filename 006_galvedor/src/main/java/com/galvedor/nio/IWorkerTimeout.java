package com.galvedor.nio;

/**
 * Timeout handling driven by a {@link WorkerNIO}.
 */
public interface IWorkerTimeout
{
	/**
	 * @return milliseconds until the next timeout, 0 if due now, negative if none is pending
	 */
	long getRemainingTimeout(long now);

	/**
	 * Fires the timeouts that are due at time now.
	 */
	void checkTimeout(long now);
}
