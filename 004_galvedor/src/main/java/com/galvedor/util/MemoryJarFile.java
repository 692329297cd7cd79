package com.galvedor.util;

import com.galvedor.Utilities;
import com.galvedor.util.memjar.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A Jar archive read completely into memory from a stream. Its entries are addressed by "memjar:" URLs.
 */
public final class MemoryJarFile implements IJarFile {

	/**
	 * Transforms the data of each file entry as it is read, e.g. to decipher it.
	 */
	@FunctionalInterface
	public interface IEntryDecoder {
		byte[] decode(String name, byte[] data) throws IOException;
	}

	/**
	 * Ids are never reused within the process, so an old memjar URL can't reach a newer Jar.
	 */
	private static final AtomicLong idCounter = new AtomicLong();
	/**
	 * Weak values: URLs made through the protocol lookup don't keep a Jar alive; only URLs made
	 * with its own handler do.
	 */
	private static final ConcurrentHashMap<String,WeakReference<MemoryJarFile>> registry = new ConcurrentHashMap<>();

	/**
	 * Leaves the stream open, as the caller owns it. Names are case-sensitive and there is no
	 * decoder.
	 */
	public static MemoryJarFile createJarFile(JarInputStream in, long lastModified) throws IOException {
		return new MemoryJarFile(in, false, null, null, lastModified);
	}

	/**
	 * @param in Stream of the Jar archive.
	 * @param verify Whether signed entries are verified.
	 * @param caseInsensitive Whether entry names are looked up ignoring case.
	 * @param name Name of the Jar file, or null for a generated name.
	 * @param decoder Optional transformation of the entry data.
	 * @param lastModified Modification time of the Jar, or negative for now.
	 */
	public static MemoryJarFile createJarFile(InputStream in, boolean verify, boolean caseInsensitive, String name, IEntryDecoder decoder, long lastModified) throws IOException {
		// Closing the Jar stream also closes in, once all entries are read.
		try (JarInputStream jis = new JarInputStream(in, verify)) {
			return new MemoryJarFile(jis, caseInsensitive, name, decoder, lastModified);
		}
	}

	/** The memory Jar file of the given id (as used in its URLs), or null if it no longer exists. */
	public static MemoryJarFile getJarFile(String id) {
		WeakReference<MemoryJarFile> ref = registry.get(id);
		MemoryJarFile jar = ref != null ? ref.get() : null;
		// remove(id, ref) drops only this cleared reference, never a mapping put since.
		if (jar == null && ref != null)
			registry.remove(id, ref);
		return jar;
	}

	private final String id;
	private final String name;
	private final boolean caseInsensitive;
	private final long lastModified;
	private final Manifest manifest;
	private final LinkedHashMap<String,JarEntry> entries = new LinkedHashMap<>();
	private final Map<String,byte[]> entryData = new ConcurrentHashMap<>();
	private final Handler handler;
	private final String jarUrl;
	private URL url;

	private MemoryJarFile(JarInputStream in, boolean caseInsensitive, String name, IEntryDecoder decoder, long lastModified) throws IOException {
		this.id = Long.toString(idCounter.incrementAndGet());
		this.name = name != null ? name : "memory-" + id + ".jar";
		this.caseInsensitive = caseInsensitive;
		this.lastModified = lastModified >= 0 ? lastModified : System.currentTimeMillis();
		// The manifest is read up front; JarInputStream doesn't return it as an entry.
		this.manifest = in.getManifest();
		JarEntry entry;
		while ((entry = in.getNextJarEntry()) != null) {
			String entryName = entry.getName();
			if (!entry.isDirectory()) {
				// Reads only the current entry, up to its end.
				byte[] data = in.readAllBytes();
				if (decoder != null)
					data = decoder.decode(entryName, data);
				// The size is set after decoding, so it matches the data that is served.
				entry.setSize(data.length);
				entryData.put(key(entryName), data);
			}
			// Directories get an entry but no data, so getEntryData returns null for them. A later
			// entry with the same key replaces an earlier one.
			entries.put(key(entryName), entry);
		}
		this.jarUrl = "memjar:" + id + "!/";
		this.handler = new Handler(this);
		// Purges the references of collected Jars whenever a new Jar is made.
		registry.values().removeIf(ref -> ref.get() == null);
		// Registered last, once every field is set.
		registry.put(id, new WeakReference<>(this));
	}

	private String key(String entryName) {
		// Case-insensitive keys also treat '\\' as '/': "Dir\\a.txt" and "dir/A.txt" both become
		// "DIR/A.TXT".
		return caseInsensitive ? entryName.replace('\\', '/').toUpperCase() : entryName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public File getJarFile() {
		// There is no file on disk.
		return null;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public boolean hasChanged() {
		// The content is fixed once it has been read.
		return false;
	}

	@Override
	public Manifest getManifest() {
		return manifest;
	}

	@Override
	public JarEntry getJarEntry(String name) {
		return entries.get(key(name));
	}

	@Override
	public JarEntry[] getJarEntries() {
		return entries.values().toArray(new JarEntry[entries.size()]);
	}

	@Override
	public InputStream getInputStream(ZipEntry entry) throws IOException {
		byte[] data = getEntryData(entry);
		if (data == null)
			throw new FileNotFoundException("Jar entry " + entry.getName() + " is not found in " + name);
		return new ByteArrayInputStream(data);
	}

	@Override
	public byte[] getEntryData(String name) {
		return entryData.get(key(name));
	}

	@Override
	public byte[] getEntryData(ZipEntry entry) {
		return entry != null ? getEntryData(entry.getName()) : null;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public URL getURL() {
		if (url == null)
			url = createURL(jarUrl);
		return url;
	}

	@Override
	public URL getURL(ZipEntry entry) {
		return getURL(entry.getName());
	}

	@Override
	public URL getURL(String name) {
		// The handler decodes the entry part with Utilities.decodeSpecialURIChars, so this
		// encoding has to match it.
		return createURL(jarUrl + Utilities.encodeAnyPath(name));
	}

	@SuppressWarnings("deprecation")
	private URL createURL(String spec) {
		try {
			// Passing the handler skips the protocol lookup. These URLs then work without
			// installSupport() and keep this Jar reachable.
			return new URL(null, spec, handler);
		} catch (MalformedURLException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Nothing to release: the entries stay in memory, readable by the class loaders and URLs that still use
	 * them, until the Jar is no longer referenced.
	 */
	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", " + entries.size() + " entries]";
	}
}
