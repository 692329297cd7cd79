package com.galvedor.virtual;

import com.galvedor.Loggers;
import com.galvedor.SessionInfo;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ThreadFactory;

/**
 * Group of threads that share the same loggers, session info and context class loader.
 * The threads are virtual threads when supported, otherwise platform threads belonging
 * to a {@link ThreadGroup} created by this instance.
 * <p>
 * Threads created by a <code>VirtualThreadGroup</code> store the loggers and session info
 * of the group in an inheritable {@link ThreadLocal}, available through
 * {@link #getCurrentThreadData()}. The {@link ThreadGroup} is only exposed when platform
 * threads are used (see {@link #getThreadGroup()}).
 */
public class VirtualThreadGroup {
	private static final String SYSTEM_THREADS = "<IIZI>";

	// inheritable thread local
	private static final InheritableThreadLocal<ThreadData> threadData = new InheritableThreadLocal<ThreadData>();
	
	/**
	 * Returns the current thread data if available, null otherwise.
	 */
	public static ThreadData getCurrentThreadData() {
		return threadData.get();
	}
	
	// root thread group
	private static final ThreadGroup systemThreadGroup;
	private static final VirtualThreadGroup systemVirtualThreadGroup;
	
	static {
		Loggers loggers = new Loggers(SYSTEM_THREADS);
		ThreadGroup systemGroup = new LoggingThreadGroup(SYSTEM_THREADS, loggers, false /*isSessionGroup*/);
		ThreadGroup root = systemGroup;
		try {
			while (root.getParent() != null) {
				root = root.getParent();
			}
		} catch (Throwable ex) {
			// ignore
		}
		if (root != systemGroup) {
			// not the real root, create the system group directly below the root
			systemGroup = new ThreadGroup(root, SYSTEM_THREADS);
			systemGroup.setMaxPriority(Thread.MAX_PRIORITY);
		}
		systemThreadGroup = systemGroup;
		systemVirtualThreadGroup = new VirtualThreadGroup(loggers);
	}
	
	/**
	 * Returns the {@link ThreadGroup} root.
	 */
	public static final ThreadGroup getSystemThreadGroup() {
		return systemThreadGroup;
	}
	
	/**
	 * Returns the {@link VirtualThreadGroup#systemVirtualThreadGroup}.
	 */
	public static final VirtualThreadGroup getSystemVirtualThreadGroup() {
		return systemVirtualThreadGroup;
	}
	
	
	// internals
	private final ThreadGroupType type;
	private final String name;
	private Loggers loggers;
	private SessionInfo sessionInfo;
	private ClassLoader contextClassLoader;
	private final boolean usesVirtual;
	private ThreadGroup threadGroup;
	private final ThreadFactory threadFactory;

	private VirtualThreadGroup(Loggers loggers) {
		this.type = ThreadGroupType.SYSTEM;
		this.name = SYSTEM_THREADS;
		this.loggers = loggers;
		this.usesVirtual = false;
		this.threadGroup = systemThreadGroup == null ? new LoggingThreadGroup(SYSTEM_THREADS, loggers, false /*isSessionGroup*/) : new LoggingThreadGroup(systemThreadGroup, SYSTEM_THREADS, loggers, false /*isSessionGroup*/);
		this.threadFactory = Thread.ofPlatform().group(threadGroup).name(SYSTEM_THREADS, 1).factory();
	}
	
	/**
	 * Creates a new {@link VirtualThreadGroup} instance with a name and no session info.
	 * @param type of thread group
	 * @param name of thread group
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name) {
		this (type, name, null /*sessionInfo*/, null /*contextClassLoader*/);
	}
	
	/**
	 * Creates a new {@link VirtualThreadGroup} 
	 * @param type of thread group
	 * @param name of thread group
	 * @param sessionInfo session info if relevant or <code>null</code> otherwise
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo) {
		this (type, name, sessionInfo, null /*contextClassLoader*/);
	}
	
	/**
	 * Creates a new {@link VirtualThreadGroup} 
	 * @param type of thread group
	 * @param name of thread group
	 * @param sessionInfo session info if relevant or <code>null</code> otherwise
	 * @param contextClassLoader to be injected as context class loader
	 */
	public VirtualThreadGroup(ThreadGroupType type, String name, SessionInfo sessionInfo, ClassLoader contextClassLoader) {
		if (type == null) {
			type = ThreadGroupType.SYSTEM;
		}
		if (type == ThreadGroupType.SYSTEM) {
			throw new IllegalStateException("Cannot create the system thread group");
		}
		if (name.charAt(0) != '<') {
			name = '<' + name + '>';
		}
		this.type = type;
		this.name = name;
		this.loggers = new Loggers(name);
		this.sessionInfo = sessionInfo;
		this.contextClassLoader = contextClassLoader;
		boolean isSessionGroup = true;
		boolean canUseVirtual = true;
		switch (type) {
		case SERVER_SESSION:
			isSessionGroup = false;
			break;
		default:
		}
		this.usesVirtual = canUseVirtual && VirtualThreads.areVirtualThreadsSupported();
		final ThreadFactory threadFactory_;
		if (usesVirtual) {
			// virtual threads: uncaught exceptions are logged to the group loggers
			threadFactory_ = Thread.ofVirtual().name(name, 1).uncaughtExceptionHandler((thread, ex) -> {
				// thread loggers is always set
				this.loggers.logInternal(thread, 1, getName(), "Uncaught exception in thread", new Object[] {ex});
			}).factory();
		} else {
			// platform threads
			this.threadGroup = systemThreadGroup == null ? new LoggingThreadGroup(name, loggers, isSessionGroup) : new LoggingThreadGroup(systemThreadGroup, name, loggers, isSessionGroup);
			threadFactory_ = Thread.ofPlatform().group(threadGroup).name(name, 1).factory();
		}
		threadFactory = threadFactory_;
	}
	
	/**
	 * Name of virtual thread group. This is also the name for the loggers.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Type of virtual thread group.
	 */
	public ThreadGroupType getType() {
		return type;
	}
	
	/**
	 * True if uses virtual thread, false otherwise. True when the runtime supports
	 * virtual threads and the property <code>iizi.virtualthreads</code> is not set
	 * to false.
	 */
	public boolean usesVirtualThreads() {
		return usesVirtual;
	}
	
	/**
	 * Defines or resets the maximum thread priority for the <code>ThreadGroup</code>,
	 * does nothing if <code>usesVirtualThreads()</code> is true.
	 * @return true if the thread priority was adjusted, false otherwise.
	 */
	public boolean setMaximumThreadPriority(int priority) {
		if (usesVirtual) {
			return false;
		}
		threadGroup.setMaxPriority(priority);
		return true;
	}
	
	/**
	 * Returns the {@link ThreadGroup} if <code>usesVirtualThreads()</code> is false,
	 * <code>null</code> otherwise.
	 */
	public ThreadGroup getThreadGroup() {
		return usesVirtual ? null : threadGroup;
	}
	
	/**
	 * Returns thread factory for the <code>ThreadGroup</code>.
	 */
	public ThreadFactory getThreadFactory() {
		return threadFactory;
	}
	
	/**
	 * Defines the session info instance to use.
	 * 
	 * @throws IllegalStateException if the session info is already set.
	 */
	public void setSessionInfo(SessionInfo sessionInfo_) {
		final SessionInfo sessionInfo = Objects.requireNonNull(sessionInfo_);
		synchronized (this) {
			if (this.sessionInfo != null) {
				throw new IllegalStateException("sessionInfo is already set");
			}
			this.sessionInfo = sessionInfo;
		}
	}
	
	/**
	 * Loggers of this thread group.
	 */
	public Loggers getCurrentThreadLoggers() {
		return loggers;
	}
	
	/**
	 * Session info of this thread group, or null if none is set.
	 */
	public SessionInfo getCurrentThreadSessionInfo() {
		return sessionInfo;
	}
	
	/**
	 * Returns a new {@link ExecutorService} for the virtual thread group. If
	 * <code>usesVirtualThreads()</code> is true, returns a virtual
	 * <code>ExecutorService</code>, otherwise a <code>ForkJoinPool</code>.
	 */
	public ExecutorService newExecutorService() {
		if (usesVirtual) {
			return Executors.newThreadPerTaskExecutor(this::createThread);
		}
		return new ForkJoinPool(Runtime.getRuntime().availableProcessors(), pool -> {
			final ForkJoinWorkerThread thread = new ForkJoinWorkerThread(threadGroup, pool, false) {
				@Override
				protected void onStart() {
					threadData.set(new ThreadData(loggers, sessionInfo));
				}
			};
			if (contextClassLoader != null) {
				thread.setContextClassLoader(contextClassLoader);
			}
			return thread;
		}, null, false);
	}
	
	/**
	 * Creates a new thread from the <code>threadFactory</code> that runs the
	 * <code>runnable</code>.
	 * <p>
	 * The thread is not started in this method.
	 */
	public Thread createThread(Runnable runnable) {
		final Thread thread = threadFactory.newThread(() -> {
			// make thread data available via inheritable thread local
			threadData.set(new ThreadData(loggers, sessionInfo));
			runnable.run();
		});
		if (contextClassLoader != null) {
			thread.setContextClassLoader(contextClassLoader);
		}
		return thread;
	}

	/**
	 * Convenience method to create and start a thread.
	 * Thread name is defined by <code>threadFactory</code>, default thread priority is 5.
	 * 
	 * @param runnable of thread.
	 * @return the thread started
	 */
	public Thread startThread(Runnable runnable) {
		return startThread(runnable, null /*threadName*/, Thread.NORM_PRIORITY);
	}

	/**
	 * Convenience method to create and start a thread. Default thread priority is 5.
	 * 
	 * @param runnable of thread.
	 * @param threadName of thread
	 * @return the thread started
	 */
	public Thread startThread(Runnable runnable, String threadName) {
		return startThread(runnable, threadName, Thread.NORM_PRIORITY);
	}

	/**
	 * Convenience method to create and start a thread.
	 * 
	 * @param runnable of thread.
	 * @param threadName of thread or null to use the factory default
	 * @param priority of the thread if <code>usesVirtualThreads()</code> is false.
	 * @return the thread started
	 */
	public Thread startThread(Runnable runnable, String threadName, int priority) {
		final Thread thread = threadFactory.newThread(() -> {
			// make thread data available via inheritable thread local
			threadData.set(new ThreadData(loggers, sessionInfo));
			runnable.run();
		});
		if (contextClassLoader != null) {
			thread.setContextClassLoader(contextClassLoader);
		}
		if (threadName != null) {
			thread.setName(threadName);
		}
		if (!usesVirtual) {
			thread.setPriority(priority);
		}
		thread.start();
		return thread;
	}

	@Override
	public String toString() {
		String string = this.getClass().getName() + "[type=" + type + ",name=" + name + ",loggers=" + loggers.getName();
		if (sessionInfo != null) {
			string += ",sessionInfo[" + sessionInfo + "]";
		}
		string += ']';
		return string;
	}

}
