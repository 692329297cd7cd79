package com.galvedor;

/**
 * A task for a {@link Worker}; the worker calls it with no arguments (both null).
 */
public interface WorkerTask
{
   /**
    * Worker.post(WorkerTask) discards the returned value.
    */
   Object execute( Object arg0, Object arg1 ) throws Exception;
}
