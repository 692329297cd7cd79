package com.galvedor.txp;

/**
 * Identification of a transaction process or of one of its nodes; ids are values (equal when they
 * name the same process or node) and print as "process" or "process.node".
 */
public interface ITXPid {

	/**
	 * The id of the process, for a node the id of the process it belongs to.
	 */
	long getProcessId();
}
