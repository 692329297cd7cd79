/*
 * An immutable record of one log event. Its toString renders a console line of local timestamp,
 * level name, logger name, optional originator, thread in brackets, and the message.
 */
package com.galvedor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One logged event, as handed to the {@link ILoggerRedirector} and kept in the server's log history.
 */
public final class LogEntry
{
   /**
    * Indexed by level - 1. toString relies on level lying in 1..7, which Loggers.publish ensures
    * by clamping before it creates an entry.
    */
   private static final String[] LEVEL_NAMES = { "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST" };

   /** Log level, 1 (severe) to 7 (finest). */
   public final int level;
   public final long timeStamp;
   public final String loggerName;
   public final String originator;
   public final String thread;
   public final String msg;

   LogEntry( int level, long timeStamp, String loggerName, String originator, String thread, String msg )
   {
      this.level = level;
      this.timeStamp = timeStamp;
      this.loggerName = loggerName;
      this.originator = originator;
      this.thread = thread;
      this.msg = msg;
   }

   @Override
   public String toString()
   {
      // Uses the JVM's default time zone. E.g. level 2, logger "<System>", null originator and
      // thread "main" give "<date time> WARNING <System> [main]: msg".
      return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" ).format( new Date( timeStamp ) ) + ' ' + LEVEL_NAMES[ level - 1 ]
            + ' ' + loggerName + ( originator != null ? " " + originator : "" ) + " [" + thread + "]: " + msg;
   }
}
