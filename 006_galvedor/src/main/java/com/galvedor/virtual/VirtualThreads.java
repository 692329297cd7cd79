package com.galvedor.virtual;

import com.galvedor.Loggers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadFactory;

/**
 * Uses property <code>iizi.virtualthreads</code>
 * to enable virtual threads if the Java runtime supports it and the property value
 * defined is "true" or undefined. Thread priority argument values are ignored if virtual threads are used.
 *
 */
public class VirtualThreads {
	private static boolean virtualSupported;
	static {
		boolean supported = false;
		try {
			// Only the exact lowercase string "true" enables virtual threads. Values such as
			// "TRUE" or "yes" disable them.
			supported = "true".equals(System.getProperty("iizi.virtualthreads", "true"));
			if (supported) {
				try {
					// probe virtual threads
					Thread.ofVirtual();
				} catch (Throwable ex) {
					supported = false;
				}
			}
		} catch (Throwable ex) {
			// ignore
		}
		// Fixed once per class load. Changing the property later has no effect.
		virtualSupported = supported;
	}

	/**
	 * True if runtime supports virtual thread and the property
	 * <code>iizi.virtualthreads</code> is not defined or is "true".
	 */
	public static boolean areVirtualThreadsSupported() {
		return virtualSupported;
	}
	
	/**
	 * Starts a new thread, which will be a virtual thread if virtual threads
	 * are enabled, a daemon thread at priority 5 otherwise.
	 * @param runnable Runnable of the thread
	 */
	public static Thread startThread(Runnable runnable) {
		return startThread(runnable, null /*threadName*/, Thread.NORM_PRIORITY);
	}

	/**
	 * Starts a new thread, which will be a virtual thread if virtual threads
	 * are enabled, a daemon thread at priority 5 otherwise.
	 * @param runnable Runnable of the thread
	 * @param threadName name of thread or null for default name
	 */
	public static Thread startThread(Runnable runnable, String threadName) {
		return startThread(runnable, threadName, Thread.NORM_PRIORITY);
	}
	
	/**
	 * Starts a new thread, which will be a virtual thread if virtual threads
	 * are enabled, a daemon thread with the priority defined otherwise.
	 * <p>
	 * @param runnable Runnable of the thread
	 * @param threadName name of thread or null for default name
	 * @param priority (platform thread only) the thread priority (1 to 10).
	 * @throws IllegalArgumentException if <code>priority 1..10</code> is invalid, not thrown for
	 * virtual threads.
	 */
	public static Thread startThread(Runnable runnable, String threadName, int priority) {
		final Thread thread;
		if (virtualSupported) {
			// start virtual thread
			thread = Thread.startVirtualThread(runnable);
			if (threadName != null) {
				thread.setName(threadName);
			}
		} else {
			// create a platform thread
			thread = threadName != null ? new Thread(runnable, threadName) : new Thread(runnable);
			// Daemon, so these threads do not keep the JVM alive on exit.
			thread.setDaemon(true);
			// An invalid priority throws here, before the thread is started.
			thread.setPriority(priority);
			if (!virtualSupported) {
				thread.start();
			}
		}
		return thread;
	}
	
	/**
	 * True if virtual threads are supported and the thread is a virtual thread,
	 * false otherwise.
	 */
	public static boolean isVirtualThread(Thread thread) {
		// Returns false when virtual threads are disabled, without calling isVirtual.
		return virtualSupported && thread.isVirtual();
	}
	
	/**
	 * True if virtual threads are supported and the current thread is a virtual thread,
	 * false otherwise.
	 */
	public static boolean isVirtualCurrentThread() {
		return virtualSupported && Thread.currentThread().isVirtual();
	}
	
	/**
	 * Returns a new {@link ExecutorService} appropriate for processing tasks in virtual or
	 * platform threads.
	 * <p>
	 * If virtual threads are supported, creates an executor service that starts
	 * a new virtual thread for each task. The number of threads created by the ExecutorService is unbounded.
	 * <p>
	 * If virtual threads are not supported, returns a <code>ForkJoinPool</code>.
	 */
	public static ExecutorService newExecutorForProcessor() {
		return virtualSupported ? Executors.newVirtualThreadPerTaskExecutor() : new ForkJoinPool();
		
	}

	/**
	 * volatile is required for the double-checked locking below to publish a fully built instance.
	 */
	private static volatile IVirtualThreads instance;

	/**
	 * Returns the {@link IVirtualThreads} singleton: virtual threads if they are enabled
	 * (see {@link #areVirtualThreadsSupported()}), {@link DefaultVirtualThreads} otherwise.
	 */
	public static IVirtualThreads getVirtualThreads() {
		IVirtualThreads i = instance;
		if (i == null) {
			synchronized (VirtualThreads.class) {
				i = instance;
				if (i == null) {
					// The implementation is chosen on the first call and never changes afterwards.
					i = virtualSupported ? new Virtual() : new DefaultVirtualThreads();
					instance = i;
				}
			}
		}
		return i;
	}

	/**
	 * {@link IVirtualThreads} of the static methods above, used when virtual threads are enabled.
	 */
	private static class Virtual implements IVirtualThreads {
		@Override
		public boolean areSupported() {
			return true;
		}

		@Override
		public ThreadFactory createThreadFactory(ThreadGroup threadGroup, Loggers loggers, String threadGroupName) {
			// virtual threads belong to no thread group of their own
			return Thread.ofVirtual().name(threadGroupName, 1).uncaughtExceptionHandler((thread, ex) -> {
				// The thread's own name is used as the log source, not the group name.
				loggers.logInternal(thread, 1, thread.getName(), "Uncaught exception in thread", new Object[] {ex});
			}).factory();
		}

		@Override
		public Thread startThread(Runnable run, String name, int priority) {
			// Priority is ignored here because virtualSupported is true whenever this class is
			// used.
			return VirtualThreads.startThread(run, name, priority);
		}

		@Override
		public boolean isVirtualThread(Thread thread) {
			return VirtualThreads.isVirtualThread(thread);
		}

		@Override
		public boolean isVirtualCurrentThread() {
			return VirtualThreads.isVirtualCurrentThread();
		}

		@Override
		public ExecutorService newExecutorForProcessor() {
			return VirtualThreads.newExecutorForProcessor();
		}
	}
}
