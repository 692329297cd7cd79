package com.galvedor.util;

import java.lang.ref.WeakReference;

/**
 * Load state of a Jar file in the XJarFile cache: set while loading, then the loaded Jar or the error.
 */
final class LoadState {
	/**
	 * True while loading; afterwards error or reference is set.
	 */
	boolean loading;
	Throwable error;
	/**
	 * Weak, so the cache doesn't keep an unused Jar in memory.
	 */
	WeakReference<XJarFile> reference;
}
