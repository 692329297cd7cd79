package com.galvedor.virtual;

import com.galvedor.Loggers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Implementations are chosen by VirtualThreads.getVirtualThreads. DefaultVirtualThreads creates
 * platform threads and reports no virtual-thread support.
 */
public interface IVirtualThreads {
	
	/**
	 * @return true if virtual threads really supported.
	 */
	boolean areSupported();
	
	/**
	 * Create a thread factory whose threads log uncaught exceptions.
	 * @param threadGroup group of the created threads
	 * @param loggers the logger for the exception handler
	 * @param threadGroupName name of the created threads
	 * @return the created factory
	 */
	ThreadFactory createThreadFactory(ThreadGroup threadGroup, Loggers loggers,String threadGroupName);
	/**
	 * Started a new virtual or normal priority thread for a runnable
	 * @param run action to run
	 * @return the new thread
	 */
	default Thread startThread(Runnable run) {
		// Passes a null name, so the implementation picks the thread name.
		return startThread(run,null,Thread.NORM_PRIORITY);
	}
	/**
	 * Start a virtual or normal priority thread for a runnable
	 * @param run what to run
	 * @param name name of the thread (null for standard name)
	 * @return the new thread
	 */
	default Thread startThread(Runnable run,String name) {
		// The priority is always Thread.NORM_PRIORITY for this overload.
		return startThread(run,name,Thread.NORM_PRIORITY);
	}
	/**
	 * Start an (virtual) thread with the given priority.
	 * @param run what to run
	 * @param name nam of the thread
	 * @param priority thread priority
	 * @return the started thread
	 */
	Thread startThread(Runnable run,String name,int priority);
	/**
	 * Test if the thread a virtual thread
	 * @param thread the thread to check
	 * @return true if reasonable virtual thread
	 */
	boolean isVirtualThread(Thread thread);
	/**
	 * Test if the current thread is a virtual thread
	 * @return true if current thread is a reasonable virtual thread
	 */
	boolean isVirtualCurrentThread();
	/**
	 * Replacement for default executor
	 * @return the appropriate virtual or non-virtual executor
	 */
	ExecutorService newExecutorForProcessor();
}
