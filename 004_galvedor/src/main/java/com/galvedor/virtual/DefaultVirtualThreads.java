/*
 * Falls back to ordinary platform threads, reporting no virtual-thread support and treating every
 * thread as non-virtual.
 */
package com.galvedor.virtual;

import com.galvedor.Loggers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadFactory;

/// Default implementation for virtual threads if not existent or not available
class DefaultVirtualThreads implements IVirtualThreads {
	@Override
	public boolean areSupported() {
		return false;
	}

	@Override
	public ThreadFactory createThreadFactory(ThreadGroup threadGroup, Loggers loggers, String threadGroupName) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Every thread from this factory gets the same name, and its uncaught exceptions
				// are logged through the supplied loggers.
				var thread = new Thread(threadGroup, r, threadGroupName);
				thread.setUncaughtExceptionHandler((t, err) -> {
					loggers.logInternal(t, 1,
							t.getName(), "Uncaught exception in thread", new Object[] { err });
				});
				return thread;
			}
		};
	}
	
	@Override
	public Thread startThread(Runnable run, String name, int priority) {
		Thread thread = new Thread(run, name);
		// Daemon threads do not keep the JVM running at exit.
		thread.setDaemon(true);
		thread.setPriority(priority);
		thread.start();
		return thread;
	}
	
	@Override
	public boolean isVirtualThread(Thread thread) {
		return false;
	}
	
	@Override
	public boolean isVirtualCurrentThread() {
		return false;
	}
	
	@Override
	public ExecutorService newExecutorForProcessor() {
		// Parallelism is four times the processor count, e.g. 8 processors give a pool of 32.
		return new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 4);
	}
}
