package com.galvedor.util.memjar;

import com.galvedor.Utilities;
import com.galvedor.util.IJarFile;
import com.galvedor.util.JarURLStreamHandler;
import com.galvedor.util.MemoryJarFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

/**
 * URL stream handler of the "memjar" protocol: <code>memjar:ID!/entry</code> addresses an entry of the
 * MemoryJarFile with that id. A handler made by a MemoryJarFile serves that Jar; one made by the protocol
 * lookup finds the Jar by its id.
 */
public class Handler extends JarURLStreamHandler {
	/**
	 * When set, every URL of this handler keeps the Jar reachable. When null, the Jar is looked up
	 * by id and may already be gone.
	 */
	private final MemoryJarFile jar;

	public Handler() {
		this.jar = null;
	}

	public Handler(MemoryJarFile jar) {
		this.jar = jar;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		String file = u.getFile();
		int index = file.indexOf(SEPARATOR);
		if (index < 0)
			throw new IOException("No " + SEPARATOR + " in URL " + u);
		// The id is the text before "!/", e.g. "7" in "memjar:7!/a/b.txt".
		MemoryJarFile jarFile = this.jar != null ? this.jar : MemoryJarFile.getJarFile(file.substring(0, index));
		if (jarFile == null)
			throw new FileNotFoundException("Memory Jar file of URL " + u + " no longer exists");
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
			// Directory entries have no data, so they are reported as not found.
			byte[] bytes = e != null ? jarFile.getEntryData(e) : null;
			if (bytes == null)
				throw new FileNotFoundException("Jar entry " + entryName + " is not found in " + jarFile.getName());
			entry = e;
			data = bytes;
			// Set last, so a failed connect is tried again on the next call.
			connected = true;
		}
	}
}
