package com.galvedor.util.memjar;

import com.galvedor.Utilities;
import com.galvedor.util.IJarFile;
import com.galvedor.util.MemoryJarFile;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;

/**
 * URL stream handler of the "memjar" protocol: <code>memjar:ID!/entry</code> addresses an entry of the
 * MemoryJarFile with that id. A handler made by a MemoryJarFile serves that Jar; one made by the protocol
 * lookup finds the Jar by its id.
 */
public class Handler extends URLStreamHandler {
	private static final String SEPARATOR = "!/";

	private final MemoryJarFile jar;

	public Handler() {
		this.jar = null;
	}

	public Handler(MemoryJarFile jar) {
		this.jar = jar;
	}

	@Override
	protected void parseURL(URL u, String spec, int start, int limit) {
		String s = spec.substring(start, limit);
		String base = u.getFile();
		String file;
		if (s.contains(SEPARATOR) || base == null || !base.contains(SEPARATOR))
			file = s;
		else if (s.startsWith("/"))
			file = base.substring(0, base.indexOf(SEPARATOR) + 1) + s;
		else
			file = base.substring(0, base.lastIndexOf('/') + 1) + s;
		setURL(u, u.getProtocol(), null, -1, null, null, file, null, null);
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		String file = u.getFile();
		int index = file.indexOf(SEPARATOR);
		if (index < 0)
			throw new IOException("No " + SEPARATOR + " in URL " + u);
		MemoryJarFile jarFile = this.jar != null ? this.jar : MemoryJarFile.getJarFile(file.substring(0, index));
		if (jarFile == null)
			throw new FileNotFoundException("Memory Jar file of URL " + u + " no longer exists");
		return new EntryConnection(u, jarFile, Utilities.decodeSpecialURIChars(file.substring(index + SEPARATOR.length())));
	}

	private static final class EntryConnection extends URLConnection {
		private final IJarFile jarFile;
		private final String entryName;
		private JarEntry entry;
		private byte[] data;

		EntryConnection(URL url, IJarFile jarFile, String entryName) {
			super(url);
			this.jarFile = jarFile;
			this.entryName = entryName;
		}

		@Override
		public void connect() throws IOException {
			if (connected)
				return;
			JarEntry e = jarFile.getJarEntry(entryName);
			byte[] bytes = e != null ? jarFile.getEntryData(e) : null;
			if (bytes == null)
				throw new FileNotFoundException("Jar entry " + entryName + " is not found in " + jarFile.getName());
			entry = e;
			data = bytes;
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return new ByteArrayInputStream(data);
		}

		@Override
		public long getContentLengthLong() {
			try {
				connect();
				return data.length;
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		public long getLastModified() {
			try {
				connect();
			} catch (IOException e) {
				return 0;
			}
			long time = entry.getTime();
			return time > 0 ? time : jarFile.lastModified();
		}

		@Override
		public String getContentType() {
			String type = guessContentTypeFromName(entryName);
			return type != null ? type : "application/octet-stream";
		}
	}
}
