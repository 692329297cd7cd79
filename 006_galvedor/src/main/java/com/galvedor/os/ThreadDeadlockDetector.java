/*
 * Watches the JVM for deadlocked threads and logs a report with the lock each thread waits for and
 * its stack. startDeadlockCheck and stopDeadlockCheck create and discard a single daemon scheduler
 * under the class lock. The scheduler runs check after every pause. check shares the reported id
 * set with stopDeadlockCheck, so the same set of thread ids is logged only once in a row.
 */
package com.galvedor.os;

import com.galvedor.ILog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks the JVM for deadlocked threads every few seconds and logs each new deadlock once, with the stacks
 * of the threads involved.
 */
public final class ThreadDeadlockDetector {
	private static final long CHECK_INTERVAL_MILLIS = 10_000L;

	private static ScheduledExecutorService checker;
	private static long[] reported = new long[0];

	private ThreadDeadlockDetector() {
	}

	public static synchronized void startDeadlockCheck() {
		// Calling start again while a checker exists does nothing, so repeated calls never stack
		// schedulers.
		if (checker != null)
			return;
		checker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Thread deadlock detector");
			// The thread is a daemon, so the checker never keeps the JVM from exiting.
			t.setDaemon(true);
			return t;
		});
		// Fixed delay means each pause of 10 seconds starts after the previous check ends, and the
		// first check runs 10 seconds after start.
		checker.scheduleWithFixedDelay(ThreadDeadlockDetector::check, CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
	}

	public static synchronized void stopDeadlockCheck() {
		if (checker == null)
			return;
		checker.shutdownNow();
		checker = null;
		// Clearing the reported set means that after a restart a deadlock that is still present is
		// logged again.
		reported = new long[0];
	}

	private static void check() {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		long[] ids = bean.findDeadlockedThreads();
		// ThreadMXBean returns null, not an empty array, when no thread is deadlocked.
		if (ids == null)
			return;
		// Sorting makes the comparison independent of order, so ids [7, 3] and [3, 7] count as the
		// same deadlock.
		Arrays.sort(ids);
		// The class lock guards reported against a concurrent stopDeadlockCheck resetting it.
		synchronized (ThreadDeadlockDetector.class) {
			if (Arrays.equals(ids, reported))
				return;
			reported = ids;
		}
		StringBuilder sb = new StringBuilder("Deadlock detected between ").append(ids.length).append(" threads:\n");
		for (ThreadInfo info : bean.getThreadInfo(ids, true, true)) {
			// getThreadInfo gives a null entry for a thread that ended after detection, so that
			// entry is skipped.
			if (info == null)
				continue;
			sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
				.append(" waits for ").append(info.getLockName())
				.append(" held by \"").append(info.getLockOwnerName()).append("\"\n");
			for (StackTraceElement frame : info.getStackTrace())
				sb.append("   at ").append(frame).append('\n');
		}
		ILog.SEVERE(ThreadDeadlockDetector.class, sb.toString());
	}
}
