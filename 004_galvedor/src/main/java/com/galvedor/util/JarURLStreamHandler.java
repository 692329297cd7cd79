/*
 * Shares URL parsing and a connection base between the Jar protocol handlers. A subclass's
 * connect() fills entry and data, and each getter calls connect() first and then reads those
 * fields.
 */
package com.galvedor.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarEntry;

/**
 * Base of the URL stream handlers of the Jar protocols (<code>PROTOCOL:JAR!/entry</code>): resolves relative
 * specs against the entry path and serves an entry's data once the subclass's connection has read it.
 */
public abstract class JarURLStreamHandler extends URLStreamHandler {
	protected static final String SEPARATOR = "!/";

	@Override
	protected void parseURL(URL u, String spec, int start, int limit) {
		String s = spec.substring(start, limit);
		String base = u.getFile();
		String file;
		// For example, base "file:/a.jar!/dir/x.class" with spec "y.txt" gives
		// "file:/a.jar!/dir/y.txt". With spec "/z" it gives "file:/a.jar!/z", because indexOf + 1
		// keeps the "!" and the spec supplies the "/".
		if (s.contains(SEPARATOR) || base == null || !base.contains(SEPARATOR))
			file = s;
		else if (s.startsWith("/"))
			file = base.substring(0, base.indexOf(SEPARATOR) + 1) + s;
		else
			file = base.substring(0, base.lastIndexOf('/') + 1) + s;
		// Host, port, authority, query and ref are cleared, so all text after the protocol is kept
		// as the file part.
		setURL(u, u.getProtocol(), null, -1, null, null, file, null, null);
	}

	protected abstract static class EntryConnection extends URLConnection {
		protected final IJarFile jarFile;
		protected final String entryName;
		protected JarEntry entry;
		protected byte[] data;

		protected EntryConnection(URL url, IJarFile jarFile, String entryName) {
			super(url);
			this.jarFile = jarFile;
			this.entryName = entryName;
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
				// -1 is URLConnection's value for an unknown length.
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
			// An entry time of zero or less falls back to the Jar's modification time.
			return time > 0 ? time : jarFile.lastModified();
		}

		@Override
		public String getContentType() {
			String type = guessContentTypeFromName(entryName);
			return type != null ? type : "application/octet-stream";
		}
	}
}
