package com.galvedor.server;

import com.galvedor.LogEntry;

/**
 * Listener of the server log, see {@link ServerLogger#addListener(ILogHistoryListener)}.
 */
public interface ILogHistoryListener {

	/**
	 * The log file has been (re-)initialized.
	 */
	void onInitialized();

	/**
	 * An entry has been written to the log.
	 */
	void onEntry(LogEntry entry);

}
