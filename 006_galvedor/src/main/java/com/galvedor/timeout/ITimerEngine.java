package com.galvedor.timeout;

import java.util.concurrent.Executor;

/**
 * Engine that calls listeners when their timeouts expire.
 */
public interface ITimerEngine {

	/**
	 * Registers a timeout.
	 * @param timeout milliseconds until the listener is called
	 * @param executor runs the listener, or null to run it in a thread of the engine
	 * @param listener called when the timeout expires
	 * @return the task, to cancel the timeout or ask for the remaining time
	 */
	ITimeoutTask registerTimeout(long timeout, Executor executor, ITimeoutListener listener);
}
