/*
 * Runs a listener once a timeout has passed. registerTimeout works out a deadline on the
 * System.nanoTime clock, schedules the task's expire on a single daemon thread, and returns the
 * task. Each TimeoutTask keeps an atomic state that leaves PENDING only once, to TIMED_OUT or to
 * CANCELLED, so whichever of expire and cancelTimeout comes first wins. Listeners run on the
 * caller's executor or the engine's.
 */
package com.galvedor.timeout.engine;

import com.galvedor.ILog;
import com.galvedor.timeout.ITimeoutListener;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.virtual.VirtualThreads;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Timer engine: one daemon thread waits for the timeouts, the listeners run in the executor
 * given at registration or else in the engine's executor for processing.
 */
public class TimerEngine implements ITimerEngine {

	private static volatile TimerEngine systemInstance;

	/**
	 * Returns the timer engine of the server, created on first use.
	 */
	public static TimerEngine getSystemInstance() {
		// The field is read into a local so the null check and the return see the same instance;
		// the second read under the lock keeps two racing threads from each creating an engine.
		TimerEngine engine = systemInstance;
		if (engine == null) {
			synchronized (TimerEngine.class) {
				engine = systemInstance;
				if (engine == null) {
					engine = new TimerEngine("TimerEngine-System");
					systemInstance = engine;
				}
			}
		}
		return engine;
	}

	private final ScheduledThreadPoolExecutor scheduler;
	private final ExecutorService listenerExecutor;

	private TimerEngine(String name) {
		scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
		// Cancelled timeouts leave the scheduler's queue at once instead of staying there until
		// their delay ends.
		scheduler.setRemoveOnCancelPolicy(true);
		listenerExecutor = VirtualThreads.newExecutorForProcessor();
	}

	@Override
	public ITimeoutTask registerTimeout(long timeout, Executor executor, ITimeoutListener listener) {
		TimeoutTask task = new TimeoutTask(listener, executor != null ? executor : listenerExecutor, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout));
		// If cancelTimeout runs before future is set, it finds null, but the state is already
		// CANCELLED, so expire returns without calling the listener.
		task.future = scheduler.schedule(task::expire, Math.max(0, timeout), TimeUnit.MILLISECONDS);
		return task;
	}

	private static class TimeoutTask implements ITimeoutTask {
		private static final int PENDING = 0, TIMED_OUT = 1, CANCELLED = 2;

		private final ITimeoutListener listener;
		private final Executor executor;
		private final long deadline;
		private final AtomicInteger state = new AtomicInteger(PENDING);
		volatile ScheduledFuture<?> future;

		TimeoutTask(ITimeoutListener listener, Executor executor, long deadline) {
			this.listener = listener;
			this.executor = executor;
			this.deadline = deadline;
		}

		void expire() {
			// The listener is called at most once, and never after a cancel.
			if (!state.compareAndSet(PENDING, TIMED_OUT)) return;
			try {
				executor.execute(() -> {
					try {
						listener.onTimeout();
					} catch (Throwable t) {
						ILog.SEVERE(TimerEngine.class, "Timeout listener failed", listener, t);
					}
				});
			} catch (Throwable t) {
				ILog.SEVERE(TimerEngine.class, "Failed to run timeout listener", listener, t);
			}
		}

		@Override
		public void cancelTimeout() {
			if (state.compareAndSet(PENDING, CANCELLED)) {
				ScheduledFuture<?> f = future;
				if (f != null) {
					// Passing false means a running expire is not interrupted.
					f.cancel(false);
				}
			}
		}

		@Override
		public boolean hasTimedOut() {
			return state.get() == TIMED_OUT;
		}

		@Override
		public long getRemainingTime() {
			if (state.get() != PENDING) return 0;
			// A deadline 1500 ms away gives 1500; one already passed but not yet fired gives 0.
			return Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
		}
	}
}
