package com.galvedor;

import java.util.ArrayDeque;

/**
 * Runs posted tasks one at a time, in order, on the thread that calls {@link #process()}, until it is disposed.
 * A session's model is changed only from its worker.
 */
public final class Worker
{
   private final SessionInfo sessionInfo;
   private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
   /**
    * Read and written only while holding the queue lock, so post, process and dispose agree on it.
    */
   private boolean disposed;
   /**
    * Volatile because setVerbose may run on any thread while process() reads it without the lock.
    */
   private volatile boolean verbose;

   public Worker( SessionInfo sessionInfo )
   {
      this.sessionInfo = sessionInfo;
   }

   /** The session of this worker, or null for the server's worker. */
   public SessionInfo getSessionInfo()
   {
      return sessionInfo;
   }

   public void setVerbose( boolean verbose )
   {
      this.verbose = verbose;
   }

   /** Queues a runnable; it is dropped with a warning when the worker is disposed. */
   public void post( Runnable runnable )
   {
      synchronized ( queue )
      {
         if ( disposed )
         {
            ILog.WARNING( getClass(), "Worker is disposed, task not run: {}", runnable );
            return;
         }
         queue.addLast( runnable );
         // Wakes process() if it is waiting on an empty queue.
         queue.notifyAll();
      }
   }

   public void post( WorkerTask task )
   {
      post( () ->
      {
         try
         {
            // Both arguments are always null and the result is discarded. Only Exception is caught
            // here; an Error reaches the catch in process().
            task.execute( null, null );
         }
         catch ( Exception ex )
         {
            ILog.SEVERE( getClass(), "Worker task failed", ex );
         }
      } );
   }

   /** Runs the queued tasks until the worker is disposed; a failing task is logged and the next one runs. */
   public void process()
   {
      for ( ;; )
      {
         Runnable task;
         synchronized ( queue )
         {
            // Rechecked in a loop because wait() can return without a notify.
            while ( queue.isEmpty() && !disposed )
            {
               try
               {
                  queue.wait();
               }
               catch ( InterruptedException ex )
               {
                  // An interrupt ends processing without disposing, so post still queues tasks
                  // that nothing runs.
                  return;
               }
            }
            // Dispose wins over queued tasks, although dispose() has already cleared them.
            if ( disposed )
               return;
            task = queue.removeFirst();
         }
         if ( verbose )
            ILog.INFO( getClass(), "Running task {}", task );
         try
         {
            // Runs outside the lock, so other threads can post or dispose while the task runs.
            task.run();
         }
         catch ( Throwable t )
         {
            // Throwable, not just Exception, so one failing task never stops the loop.
            ILog.SEVERE( getClass(), "Worker task failed", t );
         }
      }
   }

   /** Stops the worker: tasks still queued are dropped and {@link #process()} returns. */
   public void dispose()
   {
      synchronized ( queue )
      {
         disposed = true;
         queue.clear();
         queue.notifyAll();
      }
   }

   public boolean isDisposed()
   {
      synchronized ( queue )
      {
         return disposed;
      }
   }
}
