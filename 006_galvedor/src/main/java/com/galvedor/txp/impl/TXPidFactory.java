package com.galvedor.txp.impl;

import com.galvedor.txp.ITXPid;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates the ids of processes and of their nodes.
 */
public final class TXPidFactory {

	private static final AtomicLong processCounter = new AtomicLong();

	private TXPidFactory() {
	}

	/**
	 * A new process id, unique within this JVM.
	 */
	public static ITXPid newProcess() {
		// The counter starts at 1. Node id 0 marks a process id, which prints without a node part,
		// e.g. "42".
		return new Pid(processCounter.incrementAndGet(), 0);
	}

	/**
	 * The id of a node of a process.
	 */
	public static ITXPid newNode(ITXPid processPid, long nodeId) {
		// A node id carries its process id: process 42, node 3 prints "42.3". A nodeId of 0 prints
		// like the process itself.
		return new Pid(processPid.getProcessId(), nodeId);
	}

	private record Pid(long processId, long nodeId) implements ITXPid {

		@Override
		public long getProcessId() {
			return processId;
		}

		@Override
		public String toString() {
			return nodeId == 0 ? Long.toString(processId) : processId + "." + nodeId;
		}
	}
}
