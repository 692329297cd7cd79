package com.galvedor;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A named logger (one per thread group, the name is the group's). Entries go to the
 * {@link ILoggerRedirector} when one is set, else to the console.
 */
public final class Loggers
{
   private static final Loggers DEFAULT = new Loggers( "<System>" );
   /**
    * Taken at class load, so stdout_println reaches the process's output even after System.out is
    * replaced.
    */
   private static final PrintStream STDOUT = System.out;
   private static volatile ILoggerRedirector redirector;
   private static volatile int logLevel = 3;

   private final String name;

   public Loggers( String name )
   {
      this.name = name;
   }

   public static Loggers getDefault()
   {
      return DEFAULT;
   }

   public String getName()
   {
      return name;
   }

   static void setLogLevel( int level )
   {
      logLevel = level;
   }

   public static ILoggerRedirector getRedirector()
   {
      return redirector;
   }

   /** Sets the redirector (or <code>null</code> for the console); the previous one is flushed and disposed. */
   public static void setRedirector( ILoggerRedirector newRedirector )
   {
      ILoggerRedirector previous;
      // The swap is made under the class lock so concurrent calls each get a different previous
      // redirector; disposal runs outside the lock.
      synchronized ( Loggers.class )
      {
         previous = redirector;
         redirector = newRedirector;
      }
      // Setting the same redirector again must not dispose it.
      if ( previous != null && previous != newRedirector )
         previous.disposeAndFlush();
   }

   /** Prints to the standard output that the process started with. */
   public static void stdout_println( String line )
   {
      STDOUT.println( line );
   }

   /** Logs whatever the current log level is. */
   public static void logForced( int level, String originator, String message )
   {
      DEFAULT.publish( Thread.currentThread(), level, originator, message );
   }

   /** Logs an entry when its level is enabled, filling the message's <code>{}</code> place holders with the arguments. */
   public void logInternal( Thread thread, int level, String originator, String message, Object[] args )
   {
      // Filters before formatting, so disabled levels cost no string building.
      if ( level > logLevel )
         return;
      publish( thread, level, originator, format( message, args ) );
   }

   private void publish( Thread thread, int level, String originator, String message )
   {
      // Clamps the level to 1..7, the range LogEntry.toString indexes by.
      LogEntry entry = new LogEntry( Math.max( 1, Math.min( level, 7 ) ), System.currentTimeMillis(), name, originator,
            thread != null ? thread.getName() : null, message );
      // Reads the volatile once so the null check and the call see the same redirector.
      ILoggerRedirector current = redirector;
      if ( current != null )
         current.onEventLogged( entry );
      else if ( level <= 2 )
         System.err.println( entry );
      else
         System.out.println( entry );
   }

   static String format( String message, Object[] args )
   {
      // With no arguments the message is returned untouched, even if it holds {} or is null.
      if ( args == null || args.length == 0 )
         return message;
      if ( message == null )
         message = "";
      StringBuilder sb = new StringBuilder();
      int arg = 0;
      int from = 0;
      // Each {} takes the next argument in order; e.g. "a {} b {}" with [1] gives "a 1 b {}".
      for ( int at; arg < args.length && ( at = message.indexOf( "{}", from ) ) >= 0; from = at + 2 )
         sb.append( message, from, at ).append( args[ arg++ ] );
      sb.append( message, from, message.length() );
      // Leftover arguments are appended: throwables as their stack trace on new lines, others as "
      // [value]".
      for ( ; arg < args.length; ++arg )
      {
         if ( args[ arg ] instanceof Throwable thrown )
         {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace( new PrintWriter( trace ) );
            sb.append( '\n' ).append( trace.toString().stripTrailing() );
         }
         else
            sb.append( " [" ).append( args[ arg ] ).append( ']' );
      }
      return sb.toString();
   }
}
