package com.galvedor;

/**
 * A progress monitor that keeps its state: the task name, the work done of the total, and whether it is canceled.
 * A sub-monitor adds its share of the parent's work as it advances, and is canceled with its parent.
 */
public class PropProgressMonitor implements IPropProgressMonitor
{
   private final PropProgressMonitor parent;
   private final int parentWork;
   private String taskName = "";
   private int totalWork;
   private int worked;
   /**
    * Share of parentWork already passed to the parent; only differences are sent, so rounding
    * never adds up in the parent.
    */
   private int reportedToParent;
   private boolean canceled;
   private boolean done;
   private Runnable listener;

   public PropProgressMonitor()
   {
      this( null, 0 );
   }

   private PropProgressMonitor( PropProgressMonitor parent, int parentWork )
   {
      this.parent = parent;
      this.parentWork = parentWork;
   }

   @Override
   public synchronized void beginTask( String name, int totalWork )
   {
      this.taskName = name != null ? name : "";
      this.totalWork = Math.max( totalWork, 0 );
      this.worked = 0;
      this.done = false;
   }

   @Override
   public synchronized void setTaskName( String name )
   {
      this.taskName = name != null ? name : "";
   }

   @Override
   public void worked( int work )
   {
      int now;
      synchronized ( this )
      {
         // Read under the lock, then passed to setWorked so clamping and parent reporting stay in
         // one place.
         now = worked + work;
      }
      setWorked( now );
   }

   @Override
   public void setWorked( int work )
   {
      int delta;
      synchronized ( this )
      {
         worked = totalWork > 0 ? Math.max( 0, Math.min( work, totalWork ) ) : Math.max( 0, work );
         // Proportional share in long math to avoid overflow, e.g. parentWork 100, worked 3 of 7
         // gives 42.
         int share = totalWork > 0 ? (int) ( (long) parentWork * worked / totalWork ) : 0;
         delta = share - reportedToParent;
         reportedToParent = share;
      }
      // The parent is called outside this lock, so no thread holds a child's and a parent's lock
      // at once.
      if ( parent != null && delta != 0 )
         parent.worked( delta );
   }

   @Override
   public void done()
   {
      int delta;
      synchronized ( this )
      {
         // Only the first done() reports; repeated calls leave the parent unchanged.
         if ( done )
            return;
         done = true;
         worked = totalWork;
         // Sends whatever share is still missing, so a finished child has added exactly parentWork
         // in total.
         delta = parentWork - reportedToParent;
         reportedToParent = parentWork;
      }
      if ( parent != null && delta != 0 )
         parent.worked( delta );
   }

   @Override
   public void cancel()
   {
      Runnable l;
      synchronized ( this )
      {
         canceled = true;
         l = listener;
      }
      // The listener runs outside the lock.
      if ( l != null )
         l.run();
   }

   /** Sets what runs when this monitor is canceled, e.g. stopping the process of the job it monitors. */
   public synchronized void setListener( Runnable listener )
   {
      this.listener = listener;
   }

   @Override
   public boolean isCanceled()
   {
      synchronized ( this )
      {
         if ( canceled )
            return true;
      }
      // A monitor also counts as canceled when any ancestor is; the parent is asked outside this
      // lock.
      return parent != null && parent.isCanceled();
   }

   @Override
   public IPropProgressMonitor newSubMonitor( int work )
   {
      return new PropProgressMonitor( this, work );
   }

   /** The task name with the percentage done, e.g. "Build environment 40%". */
   public synchronized String getProgressDescription()
   {
      // E.g. worked 2 of 5 gives 40%; with no total it shows 100% only once done.
      int percent = totalWork > 0 ? (int) ( 100L * worked / totalWork ) : done ? 100 : 0;
      return taskName + ' ' + percent + '%';
   }
}
