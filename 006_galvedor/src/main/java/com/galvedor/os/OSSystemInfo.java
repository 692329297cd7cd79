package com.galvedor.os;

import com.galvedor.ILog;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Operating system and JVM information: static snapshots, and a history of samples taken at a fixed interval
 * together with additional information of the owner.
 *
 * @param <T> Type of the additional information of each history entry.
 */
public final class OSSystemInfo<T> {

	/** Number of history entries kept. */
	public static final int HISTORY_SIZE = 720;

	/**
	 * Operating system name, version and architecture as the JVM reports them.
	 */
	public static final class Basic {
		public final String osName;
		public final String osVersion;
		public final String osArchitecture;

		Basic(OperatingSystemMXBean os) {
			this.osName = os.getName();
			this.osVersion = os.getVersion();
			this.osArchitecture = os.getArch();
		}
	}

	public static final class Details {
		public final long totalPhysicalMemorySize;
		public final long freePhysicalMemorySize;
		public final long committedVirtualMemorySize;
		public final long totalSwapSpaceSize;
		public final long freeSwapSpaceSize;
		public final long totalJVMMemorySize;
		public final long freeJVMMemorySize;
		/** CPU load of the whole system, 0 to 1 (negative if unknown). */
		public final double systemCPULoad;
		/** CPU load of this process, 0 to 1 (negative if unknown). */
		public final double processCPULoad;
		/** CPU time used by this process, in nanoseconds. */
		public final long processCPUTime;

		/**
		 * Needs the com.sun.management bean for the memory and CPU figures. All values are read
		 * once, at construction.
		 */
		Details(com.sun.management.OperatingSystemMXBean os) {
			Runtime runtime = Runtime.getRuntime();
			this.totalPhysicalMemorySize = os.getTotalMemorySize();
			this.freePhysicalMemorySize = os.getFreeMemorySize();
			this.committedVirtualMemorySize = os.getCommittedVirtualMemorySize();
			this.totalSwapSpaceSize = os.getTotalSwapSpaceSize();
			this.freeSwapSpaceSize = os.getFreeSwapSpaceSize();
			this.totalJVMMemorySize = runtime.totalMemory();
			this.freeJVMMemorySize = runtime.freeMemory();
			this.systemCPULoad = os.getCpuLoad();
			this.processCPULoad = os.getProcessCpuLoad();
			this.processCPUTime = os.getProcessCpuTime();
		}
	}

	public static final class HistoryEntry<T> {
		public final long time;
		public final Details details;
		public final T info;

		HistoryEntry(long time, Details details, T info) {
			this.time = time;
			this.details = details;
			this.info = info;
		}
	}

	/**
	 * One daemon thread is shared by all instances, so samples run one after another and never
	 * keep the JVM alive.
	 */
	private static final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "OSSystemInfo history");
		t.setDaemon(true);
		return t;
	});

	public static Basic getBasic() {
		return new Basic(ManagementFactory.getOperatingSystemMXBean());
	}

	/** Memory and CPU figures, or null when the JVM doesn't provide them. */
	public static Details getDetails() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		return os instanceof com.sun.management.OperatingSystemMXBean ? new Details((com.sun.management.OperatingSystemMXBean)os) : null;
	}

	public static int getAvailableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** The system load average of the last minute per processor (1 = all processors busy), negative if unknown. */
	public static double getSystemLoadAverage() {
		double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
		// Example: a load of 6.0 on 4 processors gives 1.5. A negative "unknown" value is returned
		// unchanged.
		return load < 0 ? load : load / getAvailableProcessors();
	}

	private final IAdditonalInformation<T> additional;
	/**
	 * Guarded by its own monitor. It holds at most HISTORY_SIZE entries, the oldest first.
	 */
	private final ArrayDeque<HistoryEntry<T>> history = new ArrayDeque<>(HISTORY_SIZE);
	private ScheduledFuture<?> sampling;

	public OSSystemInfo(IAdditonalInformation<T> additional) {
		this.additional = additional;
	}

	/**
	 * Starts (or restarts) taking a history sample every intervalMillis milliseconds. Sampling ends when this
	 * object is no longer referenced.
	 */
	public synchronized void startHistory(int intervalMillis) {
		if (intervalMillis <= 0)
			throw new IllegalArgumentException("Interval must be positive: " + intervalMillis);
		// cancel(false) lets a sample that is already running finish.
		if (sampling != null)
			sampling.cancel(false);
		// The task holds only a weak reference, so it doesn't keep this object alive. Once the
		// object is collected, the task cancels itself.
		WeakReference<OSSystemInfo<T>> ref = new WeakReference<>(this);
		ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
		// The first run has no delay and may start before scheduleAtFixedRate returns. This lock
		// keeps it from reading self[0] before it is assigned.
		synchronized (self) {
			self[0] = sampler.scheduleAtFixedRate(() -> {
				OSSystemInfo<T> info = ref.get();
				if (info != null)
					info.sample();
				else
					synchronized (self) {
						self[0].cancel(false);
					}
			}, 0L, intervalMillis, TimeUnit.MILLISECONDS);
			sampling = self[0];
		}
	}

	private void sample() {
		HistoryEntry<T> entry;
		try {
			T info = additional != null ? additional.getAdditionalInformation() : null;
			entry = new HistoryEntry<>(System.currentTimeMillis(), getDetails(), info);
		} catch (RuntimeException e) {
			ILog.WARNING(OSSystemInfo.class, "Failed taking a system information sample", e);
			return;
		}
		// Without details (no com.sun.management bean) nothing is recorded.
		if (entry.details == null)
			return;
		synchronized (history) {
			// Example: at 5000 ms per sample, 720 entries cover one hour.
			if (history.size() >= HISTORY_SIZE)
				history.removeFirst();
			history.addLast(entry);
		}
	}

	/** The history entries taken at or after the given time, oldest first. */
	@SuppressWarnings("unchecked")
	public HistoryEntry<T>[] getHistory(long since) {
		ArrayList<HistoryEntry<T>> list = new ArrayList<>();
		synchronized (history) {
			for (HistoryEntry<T> entry : history)
				if (entry.time >= since)
					list.add(entry);
		}
		// A new array; the entries themselves are shared with the history.
		return list.toArray((HistoryEntry<T>[])new HistoryEntry<?>[list.size()]);
	}
}
