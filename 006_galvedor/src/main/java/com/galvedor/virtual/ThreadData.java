package com.galvedor.virtual;

import com.galvedor.Loggers;
import com.galvedor.SessionInfo;

/**
 * Loggers and session info of the {@link VirtualThreadGroup} that created the current thread.
 */
public final class ThreadData {
	private final Loggers loggers;
	private final SessionInfo sessionInfo;

	public ThreadData(Loggers loggers, SessionInfo sessionInfo) {
		this.loggers = loggers;
		this.sessionInfo = sessionInfo;
	}

	/**
	 * Session info of the thread group, or null if none.
	 */
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	@Override
	public String toString() {
		// loggers may be null. Only its name is printed, so the text stays short whichever Loggers
		// is held.
		return "ThreadData[loggers=" + (loggers != null ? loggers.getName() : null) + ",sessionInfo=" + sessionInfo + ']';
	}
}
