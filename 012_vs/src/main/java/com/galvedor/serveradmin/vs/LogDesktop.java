/*
 * Shows the server logger's history in a table and keeps it current through a listener registered
 * with the logger. The listener reloads the table when the logger re-initializes, and adds each
 * new entry at the top, trimming to the logger's history size. Each row keeps its full log entry
 * as custom data under "le". The show and details actions use that entry to fill the detail
 * fields; details also moves focus to the detail group. The listener is removed only when a new
 * entry arrives after the table has been disposed.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.LogEntry;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ILogHistoryListener;
import com.galvedor.server.ServerLogger;
import com.galvedor.server.ServerShell;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.IOException;
import java.sql.Timestamp;

@VS(ref = "ServerAdmin:/vs/log")
public class LogDesktop {

	/**
	 * Rows show at most this many characters of a message; the full text is kept only in the row's
	 * stored entry.
	 */
	private static final int MAX_LOG_MSG_LEN = 120;

	private VirtualSpace nsLog; 
	private ServerLogger logger;
	private VSTable logEntries;
	/**
	 * Row limit for live inserts, copied from the logger and refreshed when it re-initializes.
	 */
	private int maxHistorySize;
	private VSField ldLevel, ldTimeStamp, ldName, ldOriginator, ldThread, ldMsg;
	private ServerShell server;
	private VSGroup logDetails;
	private VSAction detailsAction;

	@OnVSCreate(name = "")
	public void onLogCreate(VSCreateEvent evt) {
		this.server = ServerShell.getInstance();
		this.nsLog = evt.getVirtualSpace();
		this.initializeLogEntries();
		
		this.detailsAction = this.nsLog.getAction("log/details");
		
		this.detailsAction.setEnabled(false);
		this.logEntries.addListener(te -> {
			
			this.detailsAction.setEnabled(this.logEntries.getSelectedIndex() != -1);
		
		});
		
	}
	
	private void initializeLogEntries() {

		this.logEntries = this.nsLog.getTable("log/entries");
		this.ldLevel = this.nsLog.getField("logDetails/level");
		this.ldTimeStamp = this.nsLog.getField("logDetails/timeStamp");
		this.ldName = this.nsLog.getField("logDetails/name");
		this.ldOriginator = this.nsLog.getField("logDetails/originator");
		this.ldThread = this.nsLog.getField("logDetails/thread");
		this.ldMsg = this.nsLog.getField("logDetails/msg");
		this.logDetails = this.nsLog.getGroup("logDetails");
		
		// Registering the listener before the initial load means entries logged during the load
		// are also delivered to the table.
		this.logger = this.server.getServerLogger();
		this.maxHistorySize = this.logger.getMaximumHistorySize();
		this.logger.addListener(this.logListener);

		this.updateLogPanel();
	}

	private void disposeLoggerListener() {
		if (this.logger != null)
			this.logger.removeListener(this.logListener);
	}
	
	/**
	 * Synchronized like onNewLogEntry, so a full reload and incoming entries do not interleave on
	 * the table.
	 */
	private synchronized void updateLogPanel() {
		this.logEntries.clear();

		LogEntry[] entries = this.logger.getHistory();
		// Walks the history from its last element down to index 0. isFromLogger is false, so these
		// rows are placed at position -1 with no trimming.
		for (int i = entries.length; --i >= 0;)
			this.addLogEntry(entries[i], false);
	}

	private final ILogHistoryListener logListener = new ILogHistoryListener() {
		public void onInitialized() {
			LogDesktop.this.maxHistorySize = LogDesktop.this.logger.getMaximumHistorySize();
			LogDesktop.this.updateLogPanel();
		}

		public void onEntry(LogEntry entry) {
			LogDesktop.this.onNewLogEntry(entry);
		}
	};

	/**
	 * Indexed by entry.level - 1: level 1 shows Severe and level 7 shows Finest; a level outside
	 * 1..7 throws ArrayIndexOutOfBoundsException.
	 */
	private static final KString[] LOG_LEVELS;

	static {
		try {
			LOG_LEVELS = new KString[] {
					new KString(KString.Type.HTML, "<font color=#c00><b>Severe</b></font>"),
					new KString(KString.Type.HTML, "<font color=#c90><i>Warning</i></font>"),
					new KString(KString.Type.HTML, "<font color=#090>Info</font>"),
					new KString(KString.Type.HTML, "<font color=#99c>Config</font>"),
					new KString(KString.Type.HTML, "<font color=#9cc>Fine</font>"),
					new KString(KString.Type.HTML, "<font color=#ccc>Finer</font>"),
					new KString(KString.Type.HTML, "<font color=#d0d0d0>Finest</font>") };
		} catch (KStringException e) {
			// KStringException is checked, so it is wrapped in an Error; the class then fails to
			// initialize instead of running without level labels.
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Disposal is noticed lazily: the first entry after the table is gone removes the listener,
	 * and that entry is dropped.
	 */
	private synchronized void onNewLogEntry(LogEntry entry) {
		// Dispose, as needed
		if (this.logEntries.isDisposed())
			this.disposeLoggerListener();
		else
			this.addLogEntry(entry, true);
	}

	private void addLogEntry(LogEntry entry, boolean isFromLogger) {
		// Drops rows from the end until there is room for one more. Example: with a limit of 500
		// and 500 rows, row 499 is removed, and the insert brings the count back to 500.
		if (isFromLogger)
			for (int rowCount = this.logEntries.getRowCount(); rowCount >= this.maxHistorySize;)
				this.logEntries.removeRow(--rowCount);

		String msg = entry.msg;
		// First capped at 120 characters plus "...", then cut at the first newline. A
		// 200-character message with a newline at 50 becomes its first 50 characters plus "...".
		if (msg.length() > MAX_LOG_MSG_LEN)
			msg = msg.substring(0, MAX_LOG_MSG_LEN) + "...";
		int newline = msg.indexOf('\n');
		if (newline >= 0)
			msg = msg.substring(0, newline) + "...";

		// Live entries go to index 0 (top); history rows go to -1. Each row gets its own clone of
		// the level label.
		VSRow row = this.logEntries.insertRow(new Value[] {
				new Value(LOG_LEVELS[entry.level - 1].clone()),
				new Value(new Timestamp(entry.timeStamp).toLocalDateTime()),
				new Value(entry.loggerName), new Value(entry.originator),
				new Value(entry.thread), new Value(msg) }, isFromLogger ? 0 : -1);
		if (row == null)
			ILog.SEVERE(getClass(),
					"Failed inserting log entry row in VSTable: " + entry);
		else
			row.putCustomData("le", entry);
	}

	@OnVSState(name = "log/entries")
	public void onLogEntrySelected(VSStateEvent e) {
		// Only SELECTED state changes are handled; the event source is the selected row.
		if (e.getState() == IVSComponentState.State.SELECTED) {
			VSRow row = (VSRow) e.getSource();
			int index = row.getRowIndex();
			System.err
					.println("Selected row = "
							+ index
							+ ", log entry = "
							+ row.getCustomData("le",
									com.galvedor.LogEntry.class));
		}
	}

	@OnVSAction(name = "log/rotate")
	public void onRotateLog(VSActionEvent event) {
		// As the logger does when the file is too large: the file is renamed with a time stamp and a new one opened
		try {
			this.logger.initializeLog();
		} catch (IOException e) {
			// The failure is logged with the current file name and not rethrown, so the action
			// always completes.
			ILog.WARNING(getClass(), "Failed rotating the log file " + this.logger.getCurrentLogFile(), e);
		}
	}

	/**
	 * Copies the first selected row's stored entry into the detail fields, or clears them all when
	 * nothing is selected.
	 */
	@OnVSAction(name = "log/show")
	public synchronized void onShowLogEntry(VSActionEvent event) throws ValueConversionException {
		
		
		VSRow row = this.logEntries.getFirstSelectedRow();
		LogEntry entry = row != null ? row.getCustomData("le",
				LogEntry.class) : null;
		
		if (entry != null) {
			this.ldLevel.set_KString(LOG_LEVELS[entry.level-1].clone());
			this.ldTimeStamp.set_LocalDateTime(new Timestamp(entry.timeStamp).toLocalDateTime());
			this.ldName.set_String(entry.loggerName);
			this.ldOriginator.set_String(entry.originator);
			this.ldThread.set_String(entry.thread);
			this.ldMsg.set_String(entry.msg);
		} else {
			this.ldLevel.set_KString(null);
			this.ldTimeStamp.set_LocalDateTime(null);
			this.ldName.set_String(null);
			this.ldOriginator.set_String(null);
			this.ldThread.set_String(null);
			this.ldMsg.set_String(null);
		}

	}

	/**
	 * Same forwarding as the groups screen: runs the dashboard's saveSettings action.
	 */
	@OnVSAction(name = ("serverAction"))
	public void onSave(VSActionEvent action) {

		VSAction save = (VSAction) action.getAppSessionGyro()
				.getRuntimePropFromReference(
						"ServerAdmin:/vs/dashboard/saveSettings",
						true);
		save.invokeExecute();
	}
	
	/**
	 * Fills the detail fields as onShowLogEntry does, then moves focus to the detail group even
	 * when the fields were cleared.
	 */
	@OnVSAction(name = "log/details")
	public void logDetail(VSActionEvent evt) throws FocusException, ValueConversionException {
		 VSRow row = this.logEntries.getFirstSelectedRow();
		 LogEntry entry = row != null ? row.getCustomData("le", LogEntry.class) : null;
		 
		 if (entry != null) {
				this.ldLevel.set_KString(LOG_LEVELS[entry.level-1].clone());
				this.ldTimeStamp.set_LocalDateTime(new Timestamp(entry.timeStamp).toLocalDateTime());
				this.ldName.set_String(entry.loggerName);
				this.ldOriginator.set_String(entry.originator);
				this.ldThread.set_String(entry.thread);
				this.ldMsg.set_String(entry.msg);
			} else {
				this.ldLevel.set_KString(null);
				this.ldTimeStamp.set_LocalDateTime(null);
				this.ldName.set_String(null);
				this.ldOriginator.set_String(null);
				this.ldThread.set_String(null);
				this.ldMsg.set_String(null);
			}
		 
		 this.logDetails.requestFocusEx();
		
	}

}
