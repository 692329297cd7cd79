package com.galvedor;

/**
 * Progress of a long task in units of work, with sub-tasks and cancellation.
 */
public interface IPropProgressMonitor
{
   /** A monitor that records nothing and is never canceled. */
   IPropProgressMonitor NULL = new IPropProgressMonitor()
   {
      @Override
      public void beginTask( String name, int totalWork )
      {
      }

      @Override
      public void setTaskName( String name )
      {
      }

      @Override
      public void worked( int work )
      {
      }

      @Override
      public void setWorked( int work )
      {
      }

      @Override
      public void done()
      {
      }

      @Override
      public void cancel()
      {
      }

      @Override
      public boolean isCanceled()
      {
         // cancel() does nothing here, so code polling this monitor always runs to the end.
         return false;
      }

      @Override
      public IPropProgressMonitor newSubMonitor( int work )
      {
         // The sub-monitor is this same no-op monitor, so nested tasks report nothing and are
         // never canceled either.
         return this;
      }
   };

   void beginTask( String name, int totalWork );

   void setTaskName( String name );

   /** Adds done units of work. */
   void worked( int work );

   /** Sets the done units of work. */
   void setWorked( int work );

   void done();

   void cancel();

   boolean isCanceled();

   /** A monitor for a sub-task that takes the given units of this monitor's work. */
   IPropProgressMonitor newSubMonitor( int work );
}
