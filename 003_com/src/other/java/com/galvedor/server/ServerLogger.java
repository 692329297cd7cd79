/*
 * Takes log entries handed over by Loggers into a queue, and a single logger thread writes them to
 * the log file, optionally the console, and an in-memory history, then passes each to listeners.
 * The queue list guards the queue and the stop flag, while the redirector object guards the
 * writer, file, settings and history. initializeLog opens the file, renaming non-empty files aside
 * with a timestamp, and the logger thread calls it again when the file reaches the size limit.
 * shutdown lets the thread drain the queue and waits a bounded time.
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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * The logging system initializer and housekeeper.
 *
 */

public class ServerLogger {

  private ServerProps serverProps;
  private PrintWriter logWriter;
  private File logFile;
  private long maximumLogFileSize;

  private boolean logToConsole = true;

  private int maximumHistorySize = 500;

  private final ArrayList<LogEntry> history = new ArrayList<>();
  private final ArrayList<LogEntry> pendingEntries = new ArrayList<>();
  private final GenericListener<ILogHistoryListener> listeners = new GenericListener<>(ILogHistoryListener.class);

  private volatile Thread loggerThread;
  private boolean stopRequested;

  /**
   * redirector is a field initializer, so it is already set when this body runs even though it is
   * declared further down.
   */
  ServerLogger() {
    Loggers.setRedirector(redirector);
  }

  void setServerProps(ServerProps serverProps) {
    this.serverProps = serverProps;
  }

  /**
   * Gets the filename of the file currently open for writing, subject to an asynchronous change
   *
   * @return the currently open file
   */

  public File getCurrentLogFile() {
    synchronized (redirector) {
      return logFile;
    }
  }

  public int getMaximumHistorySize() {
    return maximumHistorySize;
  }
  
  /**
   * initialize and reset the log writer
   * @throws IOException if problems with file/directory creation
   */

  public void initializeLog() throws IOException {

    ServerSettings ss = serverProps.getServerSettings();

    String logFileS = ss.getLogFileName().replace('\\', '/');
    boolean logToConsole = ss.getLogToConsole();
    maximumLogFileSize = ss.getMaximumLogFileSize();
    maximumHistorySize = ss.getLogHistorySize();

    IOException scheduledException = null;
    IOException localException = null;

    File file = new File(logFileS).getCanonicalFile();
    File dir = file.getParentFile();
    String operations = "";
    boolean initializationFailed = false;
    // Held for the whole switch so the logger thread cannot write between closing the old writer
    // and opening the new one.
    synchronized (redirector) {
      try {
        if (dir != null && !dir.exists()) {
          try {
            Files.createDirectories(dir.toPath());
          } catch (InvalidPathException invPathEx) {
            throw new IOException("Invalid path: " + dir, invPathEx);
          }
          operations += "\n - created directories for log file up to directory " + dir.getAbsolutePath();
        }
        if (logWriter != null) {
          logWriter.close();
          logWriter = null;
        }
        File existingFile = this.logFile;
        Path path;
        // When the name is unchanged, as on size rotation, the first rename moves the file away
        // and the second check sees length 0 and is skipped.
        if (existingFile != null && existingFile.length() > 0) {
          path = Utilities.renameFileWithTimestamp(existingFile);
          operations += "\n - renamed open log file " + existingFile.getAbsolutePath() + " to " + path;
        }
        if (file.length() > 0) {
          try {
            path = Utilities.renameFileWithTimestamp(file);
            operations += "\n - log file " + file.getAbsolutePath() + " already exists has been renamed to " + path;
          } catch (IOException e) {
            String entry = "Failed renaming existing server log file \"" + file.getAbsolutePath() + "\", exiting server --> " + e.getMessage();
            ILog.SEVERE(getClass(), entry);
            initializationFailed = true;
            throw new IOException(entry);
          }
        }
        logWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        this.logFile = file;
        this.logToConsole = logToConsole;
        if (Loggers.getRedirector() != redirector) {
          Loggers.setRedirector(redirector);
        }
        operations = operations.isEmpty() ? "Logging initialized" : "Logging initialized with operations:" + operations;
      } catch (IOException e) {
        // A failed rename of an existing file is rethrown at once. Any other failure turns size
        // rotation off and reopens the target in append mode. If that also fails, output goes to
        // the console only and the error is rethrown later.
        if (initializationFailed) {
          throw e;
        }
        localException = e;
        maximumLogFileSize = 0;
        try {
          logWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        } catch (IOException e1) {
          scheduledException = e;
          this.logToConsole = true;
        }
      }
    }

    // Listeners are told outside the lock and before any failure is logged or rethrown.
    listeners.forEach(l -> l.onInitialized());

    if (localException != null) {
      ILog.SEVERE(getClass(), "Change of log file \"" + file.getPath()
          + "\" failed, using the previous file in append mode with log file rotation disabled", localException);
      if (scheduledException != null) {
        ILog.SEVERE(getClass(), "Failed to reopen the previous log file \"" + file.getPath() + "\" in append mode, writing to console instead", scheduledException);
        throw scheduledException;
      }
    } else {
      Loggers.logForced(3, getClass().getName(), operations);
    }

    startLoggerThread();
  }

  /**
   * Starts the logger thread once.
   */

  void startLoggerThread() {
    synchronized (redirector) {
      if (loggerThread != null) {
        return;
      }
      loggerThread = VirtualThreads.getVirtualThreads().startThread(loggerTask, "ServerLog", 6);
    }
  }

  /**
   * Starts the thread if needed so there is something to join and queued entries still get
   * written. The thread exits only when the queue is empty and stop is set, so it drains the queue
   * first; the join waits at most 60 s.
   */
  void shutdown() {
    startLoggerThread();
    synchronized (pendingEntries) {
      if (!stopRequested) {
        stopRequested = true;
        pendingEntries.notifyAll();
      }
    }
    //bounded wait, without interrupting the logger thread
    try {
      loggerThread.join(60000);
    } catch (InterruptedException ex) {}
  }

  private final ILoggerRedirector redirector = new ILoggerRedirector() {
    @Override
    public void onEventLogged(LogEntry entry) {
      synchronized (pendingEntries) {
        boolean empty = pendingEntries.isEmpty();
        pendingEntries.add(entry);
        // The logger thread waits only while the list is empty, so one notify on the
        // empty-to-non-empty change is enough.
        if (empty) {
          pendingEntries.notify();
        }
      }
    }

    @Override
    public void disposeAndFlush() {
      shutdown();
    }
  };

  private final Runnable loggerTask = () -> {
    try {

      while (true) {

        LogEntry entry;
        //extract a single entry
        synchronized (pendingEntries) {
          while (pendingEntries.isEmpty()) {
            if (stopRequested) {
              return;
            }
            try {
              pendingEntries.wait();
            } catch (InterruptedException ex) {}
          }
          // One entry per pass, and the queue lock is released before any I/O, so producers never
          // wait on file writes.
          entry = pendingEntries.remove(0);
        }
        boolean mustCheckLogFileSize = false;
        //log the single entry
        synchronized (redirector) {
          if (logWriter != null) {
            //log into the file before displaying
            String msg = entry.toString();
            logWriter.println(msg);
            logWriter.flush();
            if (logToConsole) {
              Loggers.stdout_println(msg);
            }            
            // A file that reaches exactly the limit also triggers initializeLog, which renames it
            // and opens a fresh file.
            mustCheckLogFileSize = maximumLogFileSize > 0 && logFile.length() >= maximumLogFileSize;
          } else if (logToConsole) {//only printing to console
            Loggers.get_stdout().println(entry.toString());
          }
          // Trimming happens before the add, so with a limit of 500 the list settles at 501
          // entries.
          while (history.size() > maximumHistorySize) {
            history.remove(0);
          }
          history.add(entry);
        }
        listeners.forEach(l -> l.onEntry(entry));
        //See if we need to rotate the log
        if (mustCheckLogFileSize) {
          // No lock is held here because initializeLog takes the redirector lock itself; its
          // failures are already reported through ILog.
          try {//will take synchronized (redirector) while we're not synchronized
            initializeLog();
          } catch (IOException ex) {
          }
        }
      }
    } catch (Throwable t) {
      PrintStream out = Loggers.get_stderr();
      out.println("Error in logger thread");
      t.printStackTrace(out);
    }
  };

  public LogEntry[] getHistory() {
    synchronized (redirector) {
      return history.toArray(new LogEntry[history.size()]);
    }
  }

  /**
   * Registration and the history snapshot happen under the lock that guards history, so no entry
   * can enter history between them.
   */
  public LogEntry[] addListener(ILogHistoryListener listener) {
    synchronized (redirector) {
      listeners.addListener(listener);
      return getHistory();
    }
  }

  public boolean removeListener(ILogHistoryListener listener) {
    return listeners.removeListener(listener);
  }
}
