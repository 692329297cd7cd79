/*
 * Keeps one JAR entry's bytes, read once at construction, with its URI and modification time, and
 * offers them to Jetty as an in-memory Resource. Construction fails for a directory entry, an
 * entry with no data, or a URL that cannot become a URI. Every resource from newResource reads
 * this instance's fields, so all of them serve the same byte array.
 */
package com.galvedor.jetty;

import com.galvedor.util.IJarFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;

import org.eclipse.jetty.util.FileID;
import org.eclipse.jetty.util.resource.Resource;

public final class WSJarResourceFile {
	private final IJarFile jarFile;
	private final JarEntry jarEntry;
	private final URI uri;
	private final byte[] data;
	private final Instant lastModified;

	public WSJarResourceFile(IJarFile jarFile, JarEntry jarEntry, long lastModified, URL url) {
		if (jarEntry.isDirectory())
			throw new IllegalArgumentException("The jarEntry refers to a directory");
		this.data = jarFile.getEntryData(jarEntry);
		if (this.data == null)
			throw new RuntimeException(
					"JarEntry " + jarEntry + " in Jar file " + jarFile.getName() + " has no data");
		this.jarFile = jarFile;
		this.jarEntry = jarEntry;
		// The long is taken as milliseconds since the epoch.
		this.lastModified = Instant.ofEpochMilli(lastModified);
		try {
			this.uri = url.toURI();
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed conversion of URL to URI: " + url, e);
		}
	}

	public byte[] getData() {
		// Returns a copy so callers cannot change the array the resources stream from.
		return this.data.clone();
	}

	public URI getURI() {
		return this.uri;
	}

	@Override
	public final String toString() {
		return getClass().getName() + "[jar=" + jarFile.getName() + ",entry="
				+ jarEntry.getName() + ",uri=" + uri + ",lastModified=" + lastModified
				+ ",dataLength=" + data.length + "]";
	}

	public Resource newResource() {
		return new JarEntryResource();
	}

	/**
	 * A leaf resource with no file system path: it always exists and is readable, has no children,
	 * and resolve gives null for any sub-path.
	 */
	private class JarEntryResource extends Resource {
		@Override
		public Path getPath() {
			return null;
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public boolean isReadable() {
			return true;
		}

		@Override
		public boolean isContainedIn(Resource r) {
			return false;
		}

		@Override
		public URI getURI() {
			return uri;
		}

		@Override
		public String getName() {
			// The name is the URI in ASCII form, and getFileName derives the last segment from the
			// same URI.
			return uri.toASCIIString();
		}

		@Override
		public String getFileName() {
			return FileID.getFileName(uri);
		}

		@Override
		public Instant lastModified() {
			return lastModified;
		}

		@Override
		public long length() {
			return data.length;
		}

		@Override
		public Resource resolve(String subUriPath) {
			return null;
		}

		@Override
		public InputStream newInputStream() throws IOException {
			// Each call returns a new stream starting at byte 0 of the shared array, so its length
			// always matches length().
			return new ByteArrayInputStream(data);
		}

		@Deprecated(forRemoval = true)
		@Override
		public ReadableByteChannel newReadableByteChannel() throws IOException {
			return Channels.newChannel(newInputStream());
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public List<Resource> list() {
			return Collections.emptyList();
		}

		@Override
		public Collection<Resource> getAllResources() {
			return Collections.emptyList();
		}

		@Override
		public String toString() {
			return super.toString() + "[lastMod=" + lastModified + ",length=" + data.length
					+ "]";
		}
	}
}
