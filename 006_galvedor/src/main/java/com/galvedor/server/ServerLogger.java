/*
 * Sends every logged entry to one writer thread: the redirector installed with Loggers queues
 * entries, and the writer thread writes each to the log file and/or console, keeps a bounded
 * history, notifies listeners, and re-runs initializeLog to rotate the file once it reaches the
 * size limit. setServerProps must come before initializeLog. The pendingEntries monitor guards the
 * queue and the shutdown flag, while the redirector monitor guards the writer, the current file,
 * the history and listener registration.
 */
package com.galvedor.server;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.Utilities;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Maintains server log file
 *
 */
public class ServerLogger
{
	private ServerProps serverProps;
	private PrintWriter writer;
	private File logFile;

	private long maxLogFileSize;
	private boolean logToConsole = true;
	private int maximumHistorySize = 500;
	private final ArrayList<LogEntry> history = new ArrayList<>();
	/**
	 * FIFO queue filled by the redirector and drained by the writer thread.
	 */
	private final ArrayList<LogEntry> pendingEntries = new ArrayList<>();
	private final GenericListener<ILogHistoryListener> logListeners = new GenericListener<>(ILogHistoryListener.class);
	private Thread writerThread;
	private boolean shutdownRequested;

	/** Receives logged events and queues them for the writer thread.
	 */
	private final ILoggerRedirector redirector = new ILoggerRedirector()
	{
		@Override
		public void onEventLogged(LogEntry le)
		{
			synchronized (pendingEntries)
			{
				// The writer waits only while the queue is empty, so only the empty-to-non-empty
				// change needs a wake-up.
				boolean wasEmpty = pendingEntries.isEmpty();
				pendingEntries.add(le);
				if (wasEmpty)
					pendingEntries.notify();
			}
		}
		@Override
		public void disposeAndFlush()
		{
			// The writer exits only when the queue is empty, so entries still queued are written
			// before this returns.
			stopWriterThread();
		}
	};

	/**
	 * Entries are queued from construction on, but nothing is written until initializeLog starts
	 * the writer thread.
	 */
	ServerLogger()
	{
		Loggers.setRedirector(redirector);
	}

	void setServerProps(ServerProps props)
	{
		serverProps = props;
	}

	public File getCurrentLogFile()
	{
		synchronized (redirector)
		{
			return logFile;
		}
	}

	public int getMaximumHistorySize()
	{
		return maximumHistorySize;
	}

	/** Initializes the log file.
	 *
	 * @throws IOException
	 */
	public void initializeLog() throws IOException
	{
		ServerSettings serverSettings = serverProps.getServerSettings();
		String newLogFileName = serverSettings.getLogFileName().replace('\\', '/');
		boolean newLogToConsole = serverSettings.getLogToConsole();
		maxLogFileSize = serverSettings.getMaximumLogFileSize();
		maximumHistorySize = serverSettings.getLogHistorySize();

		// A failure to resolve the canonical path is thrown before the fallback below and aborts
		// initialization.
		File newFile = new File(newLogFileName).getCanonicalFile();
		File newFileDir = newFile.getParentFile();
		String logEntry = "";
		boolean failOnError = false;
		IOException error1 = null, error2 = null;
		synchronized (redirector)
		{
			try
			{
				// Make sure directory exists.
				if (newFileDir != null && !newFileDir.exists())
				{
					try
					{
						Files.createDirectories(newFileDir.toPath());
					}
					catch (InvalidPathException ex)
					{
						throw new IOException("Invalid path: "+newFileDir, ex);
					}
					logEntry = "\n - created directories for log file up to directory "+newFileDir.getAbsolutePath();
				}
				if (writer != null)
				{
					writer.close();
					writer = null;
				}
				// When rotation reuses the same path, this rename leaves newFile missing, its
				// length reads 0, and the rename below is skipped.
				File prevLogFile = logFile;
				if (prevLogFile != null && prevLogFile.length() > 0)
				{
					Path prevNew = Utilities.renameFileWithTimestamp(prevLogFile);
					logEntry += "\n - renamed open log file " + prevLogFile.getAbsolutePath() + " to " + prevNew;
				}
				if (newFile.length() > 0)
				{
					try
					{
						Path prevNew = Utilities.renameFileWithTimestamp(newFile);
						logEntry += "\n - log file " + newFile.getAbsolutePath() + " already exists has been renamed to "+prevNew;
					}
					catch (IOException ex)
					{
						// Failure to move an existing non-empty target is fatal: failOnError makes
						// the catch rethrow without falling back.
						String msg = "Failed renaming existing server log file \""+newFile.getAbsolutePath()+"\", exiting server --> " + ex.getMessage();
						ILog.SEVERE(getClass(), msg);
						failOnError = true;
						throw new IOException(msg);
					}
				}
				writer = new PrintWriter(new BufferedWriter(new FileWriter(newFile, true)));
				logFile = newFile;
				logToConsole = newLogToConsole;
				if (Loggers.getRedirector() != redirector)
					Loggers.setRedirector(redirector);
				logEntry = logEntry.isEmpty() ? "Logging initialized" : "Logging initialized with operations:" + logEntry;
			}
			catch (IOException ex)
			{
				// Any other failure disables rotation by zeroing maxLogFileSize and reopens
				// newFile in append mode; logFile keeps its previous value.
				if (failOnError)
					throw ex;
				error1 = ex;
				maxLogFileSize = 0;
				try
				{
					writer = new PrintWriter(new BufferedWriter(new FileWriter(newFile, true)));
				}
				catch (IOException ex2)
				{
					error2 = ex;
					logToConsole = true;
				}
			}
		}
		// Listeners and the summary entry are handled after the lock is released; the summary goes
		// through Loggers and is queued like any other entry.
		logListeners.forEach(l -> l.onInitialized());
		if (error1 != null)
		{
			ILog.SEVERE(getClass(), "Change of log file \""+newFile.getPath()+"\" failed, using the previous file in append mode with log file rotation disabled", error1);
			if (error2 != null)
			{
				ILog.SEVERE(getClass(), "Failed to reopen the previous log file \""+newFile.getPath()+"\" in append mode, writing to console instead", error2);
				throw error2;
			}
		}
		else
		{
			Loggers.logForced(3, getClass().getName(), logEntry);
		}
		// Does nothing once a writer thread exists, including when rotation calls initializeLog
		// from the writer thread itself.
		startWriterThread();
	}

	/**
	 * Writer thread body: takes queued log entries, writes them to the log file
	 * and/or console, keeps the history and rotates the log file when it is too large.
	 */
	private final Runnable writerTask = () ->
	{
		for (;;)
		{
			LogEntry entry;
			synchronized (pendingEntries)
			{
				while (pendingEntries.isEmpty())
				{
					if (shutdownRequested)
						return;
					try
					{
						// Interrupts are ignored; only shutdownRequested with an empty queue ends
						// the loop.
						pendingEntries.wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
				entry = pendingEntries.remove(0);
			}
			boolean doRollover = false;
			synchronized (redirector)
			{
				if (writer != null)
				{
					// Write to the log file.
					String logLine = entry.toString();
					writer.println(logLine);
					writer.flush();
					if (logToConsole)
						Loggers.stdout_println(logLine);

					// With a limit of 1000000 bytes, a write that leaves the file at 1000040 bytes
					// triggers rotation after the lock is released.
					doRollover = maxLogFileSize > 0 && logFile.length() >= maxLogFileSize;
				}
				else if (logToConsole)
				{
					System.out.println(entry.toString());
				}
				// Trimming happens before adding, so with a limit of 500 the history can hold 501
				// entries.
				while (history.size() > maximumHistorySize)
					history.remove(0);
				history.add(entry);
			}
			logListeners.forEach(l -> l.onEntry(entry));
			if (doRollover)
			{
				try
				{
					// Rotation runs on the writer thread, so entries logged meanwhile only queue;
					// its errors are not rethrown here.
					initializeLog();
				}
				catch (IOException ex)
				{
				}
			}
		}
	};

	void startWriterThread()
	{
		synchronized (redirector)
		{
			if (writerThread != null)
				return;
			writerThread = VirtualThreads.startThread(writerTask, "ServerLog", 6);
		}
	}

	void stopWriterThread()
	{
		synchronized (pendingEntries)
		{
			if (shutdownRequested)
				return;
			shutdownRequested = true;
			pendingEntries.notify();
		}
		// Ensures a thread exists to drain the queue even when initializeLog never ran.
		startWriterThread();
		try
		{
			// Waits at most 60 seconds, then returns even if entries remain unwritten.
			writerThread.join(60000L);
		}
		catch (InterruptedException ex)
		{
		}
	}

	/** Returns a copy of the current history, which holds the last configured number of log entries
	 *
	 * @return the log history
	 */
	public LogEntry[] getHistory()
	{
		synchronized (redirector)
		{
			return history.toArray(new LogEntry[history.size()]);
		}
	}

	/** Adds a new {@link ILogHistoryListener} and returns the current {@link #getHistory()}
	 * so that there is not a race-condition with the log writer thread
	 *
	 * @param listener The listener to add.
	 * @return the current {@link #getHistory()}
	 */
	public LogEntry[] addListener(ILogHistoryListener listener)
	{
		// Registration and the snapshot share the lock the writer holds while updating history.
		synchronized (redirector)
		{
			logListeners.addListener(listener);
			return getHistory();
		}
	}

	/** Removes a {@link ILogHistoryListener}
	 *
	 * @param listener The listener to remove.
	 * @return True if a listener was removed
	 */
	public boolean removeListener(ILogHistoryListener listener)
	{
		return logListeners.removeListener(listener);
	}
}
