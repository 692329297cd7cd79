/*
 * Runs a Worker's process() as a thread body, setting a running flag and notifying on this
 * object's monitor at start and stop so other threads can wait for the exit. The dispose task runs
 * only when process() throws, after waiters are released.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.Worker;

import java.util.Objects;

public final class WorkerThread implements Runnable {

  private final Worker worker;
  private final Runnable disposeTask;

  private volatile boolean running;

  public WorkerThread(Worker worker, Runnable disposeTask) {
    this.worker = Objects.requireNonNull(worker);
    this.disposeTask = Objects.requireNonNull(disposeTask);
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Waits up to 30 seconds for a previously started worker to exit.
   */

  public void awaitExit() {
    // Returns at once if the worker has not started or has already stopped; otherwise it waits
    // once for the stop notification, at most 30 s, and swallows interruption.
    if (!running) {
      return;
    }
    synchronized (this) {
      if (running) {
        try {
          wait(30000);//30 seconds
        } catch (Exception ex) {
        }
      }
    }
  }

  @Override
  public void run() {
    synchronized (this) {
      running = true;
      notifyAll();
    }
    ILog.FINE(getClass(), "Worker started");
    boolean error = false;
    try {
      worker.process();
    } catch (Throwable t) {
      error = true;
      ILog.SEVERE(getClass(), "Worker thread exception", t);
    }

    //mark as stopped before the dispose processing
    ILog.FINE(getClass(), "Worker stopped");
    synchronized (this) {
      running = false;
      notifyAll();
    }

    if (error) {
      try {
        disposeTask.run();
      } catch (Throwable t) {
        ILog.SEVERE(getClass(), "Failed dispose processing", t);
      }
    }
  }
}
