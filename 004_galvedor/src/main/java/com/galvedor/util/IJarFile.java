package com.galvedor.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A Jar archive read from a file (XJarFile) or from memory (MemoryJarFile), whose entries can be
 * addressed by URLs of its own URL stream handler.
 */
public interface IJarFile extends Closeable {

	String getName();

	/** The Jar file on disk, or null for a Jar that only exists in memory. */
	File getJarFile();

	/**
	 * Also used by JarFilePath code sources.
	 */
	long lastModified();

	boolean hasChanged();

	Manifest getManifest() throws IOException;

	JarEntry getJarEntry(String name);

	JarEntry[] getJarEntries();

	InputStream getInputStream(ZipEntry entry) throws IOException;

	/** The data of the entry, or null when the entry is missing or its data is not held in memory. */
	byte[] getEntryData(String name);

	byte[] getEntryData(ZipEntry entry);

	URLStreamHandler getHandler();

	/**
	 * URL of the Jar itself; JarFilePath uses it as the code source of a Jar root element.
	 */
	URL getURL();

	URL getURL(ZipEntry entry);

	/**
	 * JarFilePath passes entry names with its directory prefix, and the bare prefix for a
	 * directory element.
	 */
	URL getURL(String name);
}
