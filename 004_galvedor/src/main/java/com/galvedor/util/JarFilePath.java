package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.util.Objects;
import java.util.jar.JarEntry;

/**
 * One class path element of a JarClassLoader: a directory inside a Jar file (or the Jar file's root),
 * or a directory on disk.
 */
public final class JarFilePath {
	private final IJarFile jar;
	private final String prefix;
	private final File directory;

	/**
	 * @param jar The Jar file.
	 * @param path Directory entry inside the Jar, ending with '/', or null for the root of the Jar.
	 */
	public JarFilePath(IJarFile jar, String path) {
		this.jar = Objects.requireNonNull(jar, "jar");
		// "lib" becomes "lib/", "lib/" stays as it is, and null or "" become "" (the Jar root).
		this.prefix = path == null || path.isEmpty() ? "" : path.endsWith("/") ? path : path + '/';
		this.directory = null;
	}

	public JarFilePath(File directory) {
		this.jar = null;
		this.prefix = "";
		this.directory = Objects.requireNonNull(directory, "directory");
	}

	private JarEntry getEntry(String name) {
		JarEntry entry = jar.getJarEntry(prefix + name);
		// Directory entries are never returned as resources.
		return entry != null && !entry.isDirectory() ? entry : null;
	}

	private File getFile(String name) {
		// Resource names use '/'; they are converted to the platform separator for disk lookups.
		File file = new File(directory, name.replace('/', File.separatorChar));
		return file.isFile() ? file : null;
	}

	/** Data of the named resource, or null if this path doesn't hold it. */
	byte[] getData(String name) throws IOException {
		if (jar == null) {
			File file = getFile(name);
			return file != null ? Files.readAllBytes(file.toPath()) : null;
		}
		JarEntry entry = getEntry(name);
		if (entry == null)
			return null;
		// In-memory data is used when the Jar holds it; otherwise the entry is read from its
		// stream.
		byte[] data = jar.getEntryData(entry);
		if (data == null)
			try (InputStream in = jar.getInputStream(entry)) {
				data = in.readAllBytes();
			}
		return data;
	}

	CodeSigner[] getCodeSigners(String name) {
		if (jar == null)
			return null;
		JarEntry entry = getEntry(name);
		return entry != null ? entry.getCodeSigners() : null;
	}

	/** URL of the named resource, or null if this path doesn't hold it. */
	URL getURL(String name) {
		if (jar == null) {
			File file = getFile(name);
			try {
				return file != null ? file.toURI().toURL() : null;
			} catch (MalformedURLException e) {
				return null;
			}
		}
		// Returns null when the entry is absent, so the loader moves on to the next element.
		return getEntry(name) != null ? jar.getURL(prefix + name) : null;
	}

	/** URL of this class path element itself. */
	URL getURL() {
		try {
			return jar == null ? directory.toURI().toURL() : prefix.isEmpty() ? jar.getURL() : jar.getURL(prefix);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JarFilePath))
			return false;
		JarFilePath other = (JarFilePath)obj;
		// Jars are compared by identity, so two IJarFile objects for the same file are distinct
		// elements.
		return jar == other.jar && prefix.equals(other.prefix) && Objects.equals(directory, other.directory);
	}

	@Override
	public int hashCode() {
		// Uses the identity hash of the Jar to match equals(); directory elements always have a
		// null jar and an empty prefix.
		return jar != null ? System.identityHashCode(jar) * 31 + prefix.hashCode() : directory.hashCode();
	}

	@Override
	public String toString() {
		return jar != null ? jar.getName() + "!/" + prefix : directory.getPath();
	}
}
