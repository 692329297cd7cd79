package com.galvedor;

/**
 * Logging entry points. The levels are 1 = severe, 2 = warning, 3 = info, 4 = config, 5 = fine,
 * 6 = finer and 7 = finest; an entry is logged when its level is at most the current log level.
 * Messages may hold <code>{}</code> place holders that are filled with the arguments in turn; further
 * arguments are appended, and a throwable argument adds its stack trace.
 */
public interface ILog
{
   static void setLogLevel( int level )
   {
      Loggers.setLogLevel( level );
   }

   /** Maps a client (JavaScript) log level (0 = error, 1 = warning, 2 = info, 3 = debug) to a log level. */
   static int mapJSLogLevelToJava( int jsLevel )
   {
      // Client 0 (error) becomes 1 (severe), 1 becomes 2, 2 becomes 3 and 3 (debug) becomes 4
      // (config). Larger values clamp to 5 (fine) and negative values clamp to 1.
      return Math.max( 1, Math.min( jsLevel + 1, 5 ) );
   }

   static void log( int level, String message )
   {
      Loggers.getDefault().logInternal( Thread.currentThread(), level, null, message, null );
   }

   static void log( int level, String loggerName, String message )
   {
      // A new logger named loggerName is created on every call.
      new Loggers( loggerName ).logInternal( Thread.currentThread(), level, null, message, null );
   }

   static void log( int level, String loggerName, String message, Throwable thrown )
   {
      // The throwable is passed as the only argument, so its stack trace is added to the entry.
      new Loggers( loggerName ).logInternal( Thread.currentThread(), level, null, message, new Object[] { thrown } );
   }

   static void log( int level, Class<?> originator, String message, Object... args )
   {
      // The originator's class name is logged with the entry; a null originator throws here.
      Loggers.getDefault().logInternal( Thread.currentThread(), level, originator.getName(), message, args );
   }

   static void SEVERE( Class<?> originator, String message, Object... args )
   {
      log( 1, originator, message, args );
   }

   static void SEVERE( String message, Object... args )
   {
      // Same as the originator form but with no originator name.
      Loggers.getDefault().logInternal( Thread.currentThread(), 1, null, message, args );
   }

   static void WARNING( Class<?> originator, String message, Object... args )
   {
      log( 2, originator, message, args );
   }

   static void WARNING( String message, Object... args )
   {
      Loggers.getDefault().logInternal( Thread.currentThread(), 2, null, message, args );
   }

   static void INFO( Class<?> originator, String message, Object... args )
   {
      log( 3, originator, message, args );
   }

   static void INFO( String message, Object... args )
   {
      Loggers.getDefault().logInternal( Thread.currentThread(), 3, null, message, args );
   }

   static void FINE( Class<?> originator, String message, Object... args )
   {
      log( 5, originator, message, args );
   }

   static void FINER( Class<?> originator, String message, Object... args )
   {
      log( 6, originator, message, args );
   }

   static void FINEST( Class<?> originator, String message, Object... args )
   {
      log( 7, originator, message, args );
   }
}
