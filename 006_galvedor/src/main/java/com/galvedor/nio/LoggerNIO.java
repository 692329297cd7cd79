package com.galvedor.nio;

/**
 * Receives the error messages of the NIO layer (see SocketCommNIO.setLogger).
 */
public interface LoggerNIO
{
	/**
	 * Called with one text per error; no level or exception is passed.
	 */
	void logErr(String text);
}
