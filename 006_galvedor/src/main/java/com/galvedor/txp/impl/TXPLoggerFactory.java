package com.galvedor.txp.impl;

/**
 * Creates the loggers of the processes of a coordinator.
 */
public class TXPLoggerFactory {

	/**
	 * Creates a new logger on each call.
	 */
	public ITXProcessLogger getProcessLogger(TXProcessImpl process) {
		return new TXProcessLogger(process);
	}
}
