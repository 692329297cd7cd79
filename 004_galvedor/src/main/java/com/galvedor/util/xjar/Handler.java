/*
 * Opens connections for "xjar" URLs by splitting the file part at the first "!/" into the Jar
 * location and the entry name. connect() looks up the entry and takes its data from memory when
 * the Jar holds it there, otherwise from the entry's stream. It caches the result so later calls
 * return at once.
 */
package com.galvedor.util.xjar;

import com.galvedor.Utilities;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarURLStreamHandler;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

/**
 * URL stream handler of the "xjar" protocol: <code>xjar:file:/path/name.jar!/entry</code> addresses an entry
 * of an XJarFile. A handler made by an XJarFile serves that Jar; one made by the protocol lookup finds the Jar
 * file by its path.
 */
public class Handler extends JarURLStreamHandler {
	private final XJarFile jar;

	public Handler() {
		this.jar = null;
	}

	public Handler(XJarFile jar) {
		this.jar = jar;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		String file = u.getFile();
		int index = file.indexOf(SEPARATOR);
		if (index < 0)
			throw new IOException("No " + SEPARATOR + " in URL " + u);
		IJarFile jarFile = this.jar;
		if (jarFile == null)
			try {
				// Without a bound Jar, the part before "!/" must be an absolute "file:" URI such
				// as "file:/path/a.jar". Other forms make URI.create or File throw
				// IllegalArgumentException, which is rethrown as IOException.
				jarFile = XJarFile.getJarFile(new File(URI.create(file.substring(0, index))));
			} catch (IllegalArgumentException e) {
				throw new IOException("Invalid Jar file location in URL " + u, e);
			}
		return new EntryConnection(u, jarFile, Utilities.decodeSpecialURIChars(file.substring(index + SEPARATOR.length())));
	}

	private static final class EntryConnection extends JarURLStreamHandler.EntryConnection {
		EntryConnection(URL url, IJarFile jarFile, String entryName) {
			super(url, jarFile, entryName);
		}

		@Override
		public void connect() throws IOException {
			if (connected)
				return;
			JarEntry e = jarFile.getJarEntry(entryName);
			// Directory entries are rejected like missing ones, so only file entries yield data.
			if (e == null || e.isDirectory())
				throw new FileNotFoundException("Jar entry " + entryName + " is not found in " + jarFile.getName());
			byte[] bytes = jarFile.getEntryData(e);
			if (bytes == null)
				try (InputStream in = jarFile.getInputStream(e)) {
					bytes = in.readAllBytes();
				}
			// The fields are set only after the read succeeds, so a failed read leaves the
			// connection unconnected and a later call retries.
			entry = e;
			data = bytes;
			connected = true;
		}
	}
}
