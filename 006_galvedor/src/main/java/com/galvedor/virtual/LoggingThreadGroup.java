/*
 * Thread group that sends the uncaught exceptions of its threads to its Loggers, not to the
 * default handler, and picks the message text by whether the group belongs to a session.
 */
package com.galvedor.virtual;

import com.galvedor.Loggers;

/**
 * {@link ThreadGroup} that logs the uncaught exceptions of its threads to the loggers of the group.
 */
public class LoggingThreadGroup extends ThreadGroup {
	private final Loggers loggers;
	/**
	 * Changes only the message text; both kinds of group log the same way.
	 */
	private final boolean isSessionGroup;

	public LoggingThreadGroup(String name, Loggers loggers, boolean isSessionGroup) {
		super(name);
		this.loggers = loggers;
		this.isSessionGroup = isSessionGroup;
	}

	public LoggingThreadGroup(ThreadGroup parent, String name, Loggers loggers, boolean isSessionGroup) {
		super(parent, name);
		this.loggers = loggers;
		this.isSessionGroup = isSessionGroup;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		loggers.logInternal(thread, 1, getName(), isSessionGroup ? "Uncaught exception in session thread" : "Uncaught exception in thread", new Object[] {ex});
	}
}
