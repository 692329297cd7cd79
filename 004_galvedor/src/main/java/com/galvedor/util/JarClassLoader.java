/*
 * Loads classes and finds resources by searching its JarFilePath elements in the order they were
 * added, so the first element holding a name wins. Elements collect in a list under the lock until
 * initialize() copies them into the volatile array that the lookups read without locking. Adding
 * after that throws. close() clears both, after which class lookups throw and resource lookups
 * return nothing.
 */
package com.galvedor.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Class loader over a list of JarFilePath elements (directories in Jar files, in memory Jar files or on
 * disk). Elements are added first, then initialize() makes the loader ready; close() releases it.
 */
public class JarClassLoader extends ClassLoader implements Closeable {
	static {
		registerAsParallelCapable();
	}

	private final ArrayList<JarFilePath> paths = new ArrayList<>();
	private volatile JarFilePath[] classPath;
	private volatile boolean closed;

	public JarClassLoader(ClassLoader parent) {
		super(parent);
	}

	public JarClassLoader(ClassLoader parent, JarFilePath path) {
		super(parent);
		add(path);
	}

	public JarClassLoader(IJarFile jar, ClassLoader parent) {
		this(parent, new JarFilePath(jar, null));
	}

	/**
	 * Duplicates are dropped by JarFilePath.equals, which compares the Jar instance by identity
	 * plus the prefix, or else the directory.
	 */
	public final synchronized void add(JarFilePath path) {
		if (classPath != null)
			throw new IllegalStateException("Class loader is already initialized");
		if (!paths.contains(path))
			paths.add(path);
	}

	public final synchronized void initialize() {
		if (closed)
			throw new IllegalStateException("Class loader is closed");
		classPath = paths.toArray(new JarFilePath[paths.size()]);
	}

	private JarFilePath[] getClassPath() {
		// Reading the volatile field once into a local keeps the checked array and the returned
		// array the same.
		JarFilePath[] cp = classPath;
		if (closed)
			throw new IllegalStateException("Class loader is closed");
		if (cp == null)
			throw new IllegalStateException("Class loader is not initialized");
		return cp;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		String path = name.replace('.', '/') + ".class";
		for (JarFilePath element : getClassPath()) {
			byte[] data;
			try {
				data = element.getData(path);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
			// An element without the class yields null, and the search moves on to the next
			// element.
			if (data == null)
				continue;
			int index = name.lastIndexOf('.');
			if (index > 0) {
				String pkg = name.substring(0, index);
				// The package is defined without manifest attributes. When another thread defines
				// it first, definePackage throws IllegalArgumentException, which is ignored.
				if (getDefinedPackage(pkg) == null)
					try {
						definePackage(pkg, null, null, null, null, null, null, null);
					} catch (IllegalArgumentException e) {
						// defined by another thread meanwhile
					}
			}
			// The code source URL is that of the whole element, not the class entry; disk
			// directories give null signers.
			CodeSource source = new CodeSource(element.getURL(), element.getCodeSigners(path));
			return defineClass(name, data, 0, data.length, new ProtectionDomain(source, null, this, null));
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name) {
		// Unlike findClass, resource lookups on a closed or uninitialized loader return null
		// instead of throwing.
		if (closed || classPath == null)
			return null;
		for (JarFilePath element : classPath) {
			URL url = element.getURL(name);
			if (url != null)
				return url;
		}
		return null;
	}

	@Override
	protected Enumeration<URL> findResources(String name) throws IOException {
		ArrayList<URL> urls = new ArrayList<>();
		if (!closed && classPath != null)
			for (JarFilePath element : classPath) {
				URL url = element.getURL(name);
				if (url != null)
					urls.add(url);
			}
		return Collections.enumeration(urls);
	}

	@Override
	public void close() throws IOException {
		synchronized (this) {
			closed = true;
			classPath = null;
			paths.clear();
		}
	}
}
