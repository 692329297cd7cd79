/*
 * Wraps a JAR file so that, when preloading or case-insensitive lookup is chosen, every entry's
 * bytes are read into memory during construction. With preloading, the file is then closed, and
 * entries, streams, the manifest and entry data are served from in-memory maps. The static
 * getJarFile shares one instance per canonical file through a weak reference and makes concurrent
 * callers wait for the first loader. It loads the file again once it has changed or the instance
 * was collected.
 */
package com.galvedor.util;

import com.galvedor.Utilities;
import com.galvedor.util.xjar.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

public class XJarFile extends JarFile implements IJarFile {
	
	/**
	 * Load records keyed by canonical file; getJarFile reads and writes this map only while
	 * holding its monitor, and a failed load is removed so the next call starts over.
	 */
	private static final HashMap<File,LoadState> loadedFiles = new HashMap<>();
	
	/**
	 * Appends the encoded entry name, if given, to the base text and passes the handler to the URL
	 * constructor, so the xjar scheme is resolved by that handler; a null name gives the jar's
	 * root URL.
	 */
	static URL createURL(String url, String name, URLStreamHandler handler) throws MalformedURLException, URISyntaxException {
		if (name != null) {
			url = url+Utilities.encodeAnyPath(name);
		}
		return new URL(null, url, handler);
	}
	
	public static void clearLoadedFilesList() {
		loadedFiles.clear();
	}
	
	public static XJarFile getJarFile(String file) throws IOException {
		return getJarFile(new File(file));
	}
	
	public static XJarFile getJarFile(File file) throws IOException {
		file = Utilities.getCanonicalFile(file);
		if (!file.exists()) throw new FileNotFoundException(file.getPath()+" doesn't exist");
		if (!file.isFile()) throw new FileNotFoundException(file.getPath()+" is not a file");
		if (!file.canRead()) throw new IOException(file.getPath()+" is not readable");
		
		// The caller that inserts the record becomes the loader; later callers block on the
		// record's monitor or wait on it until loading is reset and notifyAll runs.
		boolean first = false;
		LoadState state;
		synchronized (loadedFiles) {
			state = loadedFiles.get(file);
			if (state==null) {
				state = new LoadState();
				state.loading=true;
				first = true;
				loadedFiles.put(file,state);
			}
		}
		
		synchronized (state) {
			if (!first) {
				if (state.loading) {
					try {
						state.wait();
					} catch (Exception ex) {
						IOException ex2 = !(ex instanceof IOException) ? new IOException("Wait for load interrupted",ex) : (IOException)ex;
						throw ex2;
					}
				}
				// A failure stored by the loading thread is rethrown to this caller wrapped in a
				// new IOException.
				if (state.error!=null) {
					var err = state.error;
					if (err instanceof IOException) throw new IOException(err.getMessage(),err);
					throw new IOException("Fatal error loading file "+file.getPath()+": "+err, err);
				}
				if (state.reference!=null) {
					var jar = state.reference.get();
					// The cached instance is reused only while it has not been garbage collected
					// and its file is unchanged; otherwise the reference is dropped and this
					// caller loads the file itself while holding the record's monitor.
					if (jar!=null && !jar.hasChanged()) {
						return jar;
					}
				}
				state.reference = null;
			}
			try {
				state.loading = true;
				// Loads with preloading, case-sensitive names and signature verification, so the
				// returned instance has already closed its file.
				XJarFile jar = new XJarFile(file, true, false, true);
				state.reference = new WeakReference<>(jar);
				return jar;
			} catch (IOException ex) {
				state.error=ex;
				throw ex;
			} catch (Error ex) {
				state.error=ex;
				throw ex;
			} finally {
				state.loading=false;
				state.notifyAll();
				if (state.error!=null) synchronized (loadedFiles) {
					loadedFiles.remove(file);
				}
			}
		}
	}
	
	private final boolean caseInsensitive;
	private final boolean preloaded;
	private final FileChangedChecker changeChecker;
	private final Manifest manifest;
	private final File file;
	private final String jarUrl;
	private final Handler handler;
	private boolean closed;
	/**
	 * Filled only when preloading or case-insensitive lookup is on, so it stays empty otherwise.
	 */
	private final HashMap<String,JarEntry> entriesByName = new HashMap<>();
	private final HashMap<String,JarEntry> entriesByUpperName = new HashMap<>();
	/**
	 * Keyed by the upper-cased name when case-insensitive and by the exact name otherwise;
	 * directories get no data.
	 */
	private final HashMap<String,byte[]> entryData = new HashMap<>();
	private URL url;
	
	public XJarFile(String file) throws IOException {
		this(new File(file), true, false, true);
	}
	
	public XJarFile(File file) throws IOException {
		this(file,true,false,true);
	}
	
	public XJarFile(String file,boolean preLoad,boolean caseInsensitive,boolean verify) throws IOException {
		this(new File(file),preLoad,caseInsensitive,verify);
	}
	
	public XJarFile(File file,boolean preLoad,boolean caseInsensitive,boolean verify) throws IOException {
		super(Utilities.getCanonicalFile(file),verify);
		file = Utilities.getCanonicalFile(file);
		this.file=file;
		this.jarUrl = "xjar:file:"+file.toURI().toURL().getPath()+"!/";
		this.handler = new Handler(this);
		
		this.changeChecker = new FileChangedChecker(file);
		this.caseInsensitive = caseInsensitive;
		this.preloaded = preLoad;
		
		try {
			if (caseInsensitive || preLoad) {
				Enumeration<JarEntry> en = super.entries();
				while (en.hasMoreElements()) {
					JarEntry entry = en.nextElement();
					String name = entry.getName();
					entriesByName.put(name, entry);
					// From here on the variable holds the upper-cased name, so the data below is
					// stored under that key.
					if (caseInsensitive) entriesByUpperName.put(name = name.toUpperCase(),entry);
					if (entry.isDirectory()) continue;
					try (InputStream in = super.getInputStream(entry)) {
						long sz = entry.getSize();
						// JarEntry reports -1 when the archive recorded no size; that and sizes
						// beyond the int range are rejected because the whole entry must fit one
						// array.
						if (sz>Integer.MAX_VALUE || sz<0) throw new IOException(getName()+"!"+entry.getName()+": size invalid: "+sz);
						byte[] data = new byte[(int)sz];
						int index=0;
						while (index<data.length) {
							int read = in.read(data, index, data.length-index);
							if (read<0) throw new IOException("Error reading Zip entry "+entry.getName()+" from "+getName());
							index+=read;
						}
						if (index!=data.length) throw new IOException("Error reading Zip entry "+entry.getName()+" from "+getName()+": size "+data.length+" but only read "+index);
						entryData.put(name,data);
					} catch (Throwable ex) {
						// Any failure while reading, errors included, ends construction as an
						// IOException whose message is the stack trace text.
						throw new IOException(Utilities.getStackTrace(ex),ex);
					}
				}
			}
			// Read while the file is still open so getManifest can return it after the close
			// below.
			manifest = super.getManifest();
		} finally {
			if (preLoad) close();
		}
	}
	
	@Override
	public long lastModified() {
		return file.lastModified();
	}
	
	@Override
	public File getJarFile() {
		return file;
	}
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public URL getURL() {
		if (url==null) {
			try {
				url = createURL(this.jarUrl, null, this.handler);
			} catch (MalformedURLException | URISyntaxException ex) {
				throw new InternalError("Shouldn't be",ex);
			}
		}
		return url;
	}
	
	@Override
	public URL getURL(ZipEntry entry) {
		return getURL(entry.getName());
	}
	
	@Override
	public URL getURL(String name) {
		try {
			return createURL(this.jarUrl,name,this.handler);
		} catch (MalformedURLException | URISyntaxException ex) {
			throw new InternalError("Shouldn't be",ex);
		}
	}
	
	@Override
	public boolean hasChanged() {
		return this.changeChecker.hasChanged();
	}
	
	/**
	 * Both method pairs advance one shared iterator over the exact-name map, in that map's
	 * iteration order.
	 */
	private class EntryIterator implements Enumeration, Iterator {
		private final Iterator<JarEntry> i = entriesByName.values().iterator();

		@Override
		public boolean hasNext() {
			return i.hasNext();
		}
		
		@Override
		public boolean hasMoreElements() {
			return i.hasNext();
		}

		public JarEntry nextEntry() {
			return i.next();
		}
		public JarEntry nextEntryElement() {
			return i.next();
		}
		
		@Override
		public Object nextElement() {
			return nextEntryElement();
		}
		
		@Override
		public Object next() {
			return nextEntry();
		}
	}

	@Override
	public Enumeration<JarEntry> entries() {
		if (!preloaded) return super.entries();
		return new EntryIterator();
	}
	
	@Override
	public Stream<JarEntry> stream() {
		if (!preloaded) return super.stream();
		return StreamSupport.stream(Spliterators.spliterator(new EntryIterator(), entriesByName.size(), Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE), false);
	}
	
	@Override
	public JarEntry[] getJarEntries() {
		// Always served from the map, so it is empty when neither preloading nor case-insensitive
		// lookup was enabled.
		return entriesByName.values().toArray(new JarEntry[entriesByName.size()]);
	}
	
	@Override
	public synchronized InputStream getInputStream(ZipEntry ze) throws IOException {
		if (!preloaded) return super.getInputStream(ze);
		// When case-insensitive the key is upper-cased with backslashes turned into slashes, e.g.
		// meta-inf\a.txt becomes META-INF/A.TXT; each call returns a fresh stream over the cached
		// array, and directories or unknown names raise FileNotFoundException.
		String name = caseInsensitive ? ze.getName().toUpperCase().replace('\\','/') : ze.getName();
		byte[] data = entryData.get(name);
		if (data==null) throw new FileNotFoundException("Jar entry "+ze.getName()+" is not found!");
		return new ByteArrayInputStream(data);
	}
	
	@Override
	public JarEntry getJarEntry(String name) {
		String nameU = caseInsensitive ? name.toUpperCase().replace('\\','/') : name;
		JarEntry entry;
		if (preloaded) entry = caseInsensitive ? entriesByUpperName.get(nameU) : entriesByName.get(nameU);
		else {
			entry = super.getJarEntry(name);
			// Without preloading the exact name is tried in the open file first, and the
			// upper-cased map only as a fallback.
			if (entry==null && caseInsensitive) entry = entriesByUpperName.get(nameU);
		}
		return entry;
	}
	
	@Override
	public ZipEntry getEntry(String name) {
		String nameU = caseInsensitive ? name.toUpperCase().replace('\\','/') : name;
		ZipEntry entry;
		if (preloaded) entry = caseInsensitive ? entriesByUpperName.get(nameU) : entriesByName.get(nameU);
		else {
			entry = super.getEntry(name);
			if (entry==null && caseInsensitive) entry = entriesByUpperName.get(nameU);
		}
		return entry;
	}
	
	@Override
	public int size() {
		return preloaded ? entriesByName.size() : super.size();
	}
	
	@Override
	public Manifest getManifest() throws IOException {
		return preloaded ? manifest : super.getManifest();
	}
	
	@Override
	public byte[] getEntryData(String name) {
		return getEntryData(getEntry(name));
	}
	
	@Override
	public byte[] getEntryData(ZipEntry entry) {
		// Data exists only for preloaded instances; the cached array itself is returned, so
		// callers share it rather than receive a copy.
		if (entry==null || !preloaded) return null;
		String name = caseInsensitive ? entry.getName().toUpperCase().replace('\\','/') : entry.getName();
		var data = entryData.get(name);
		return data;
	}
	
	@Override
	public void close() throws IOException {
		// Repeated calls do nothing, and an IOException from the underlying close is dropped, so
		// close never throws.
		if (closed) return;
		closed=true;
		try {
			super.close();
		} catch (IOException ex) {
		}
	}
}
