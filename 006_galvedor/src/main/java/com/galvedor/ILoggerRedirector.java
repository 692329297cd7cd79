package com.galvedor;

/**
 * Receives every logged event in place of the console, see {@link Loggers#setRedirector(ILoggerRedirector)}.
 */
public interface ILoggerRedirector
{
   /**
    * Called once for each logged entry while this redirector is set.
    */
   void onEventLogged( LogEntry entry );

   /** Writes what is pending and stops; called when the redirector is replaced. */
   void disposeAndFlush();
}
