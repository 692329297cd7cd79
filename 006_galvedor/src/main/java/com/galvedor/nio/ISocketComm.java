package com.galvedor.nio;

import java.nio.ByteBuffer;

/**
 * A channel owner registered with a {@link WorkerNIO}: processes its selection key when ready.
 */
public interface ISocketComm extends IWorkerTimeout
{
	/**
	 * Handles the ready operations of the selection key.
	 *
	 * @param readBuffer buffer of the worker, free to use during the call
	 */
	void process(ByteBuffer readBuffer);

	boolean close(boolean terminateConnection);
}
