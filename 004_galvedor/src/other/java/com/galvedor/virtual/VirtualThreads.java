package com.galvedor.virtual;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;

/// Singleton to bridge implementation of virtual thread execution for normal or JEP444
public class VirtualThreads {
	
	/**
	 * parseBoolean returns true only for "true", ignoring case. Any other value disables virtual
	 * threads.
	 */
	private static final boolean threadsEnabled = Boolean.parseBoolean(System.getProperty("iizi.virtualthreads", "true"));
	
	static {
		// Write init info in a separate thread
		new Thread(() -> {
			// This message calls getVirtualThreads, so it also triggers selection of the
			// implementation.
			int vnr = SystemConfig.javaVer;
			ILog.INFO(VirtualThreads.class, getVirtualThreads().areSupported()
					? "IIZI is initialized for "
							+ "Virtual Threads: JEP444 supported in this Java VM version " + vnr
					: "IIZI does not support Virtual Threads (JEP444) in this configuration and "
					+ "Java VM version " + vnr + ", Java option -Diizi.virtualthreads=" + threadsEnabled);
		}).start();
	}
	
	private static IVirtualThreads instance;
	
	/**
	 * Create singleton if not existent
	 * @return the IVirtualThreads singleton
	 */
	public static IVirtualThreads getVirtualThreads() {
		// Read the field once into a local, then check again under the class lock before creating
		// the instance.
		var i = instance;
		if (i == null) {
			/// Get Threads with best available thread implementation (virtual or normal)
			int vnr = threadsEnabled && SystemConfig.javaVer >= 19 ? 1 : 0;
			synchronized (VirtualThreads.class) {
				i = instance;
				if (i == null) {
					if (vnr>0) {
						try {
							// Loaded by name, so this class does not link against the JEP 444
							// implementation. That implementation is used only if it reports
							// support.
							IVirtualThreads threads = (IVirtualThreads) VirtualThreads.class.getClassLoader().loadClass("com.galvedor.jep444.VirtualThreads").getDeclaredConstructor().newInstance();
							if (threads.areSupported()) i = threads;
						} catch (Throwable ex) {
							System.err.println("Failed loading class com.galvedor.jep444.VirtualThreads (missing Java option \"--enable-preview\"?): "+ex);
						}
					}
					// Any failure or lack of support ends here with platform threads.
					if (i == null) i = new DefaultVirtualThreads();
					instance=i;
				}
			}
		}
		return i;
	}
}
