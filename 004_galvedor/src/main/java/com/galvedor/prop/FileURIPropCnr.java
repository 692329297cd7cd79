package com.galvedor.prop;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FileURIPropCnr extends PropCnr {

	public static final FileURIPropCnr[] EMPTY_ARRAY = new FileURIPropCnr[0];

	private URL url;
	private File file;
	private long modificationTime;
	/**
	 * -1 marks an unknown size. modificationTime stays 0 when unknown.
	 */
	private long size = -1;

	public FileURIPropCnr() {
		super();
	}

	/**
	 * @param nameAtom the name to be used by the prop.
	 */
	public FileURIPropCnr(Atom nameAtom) {
		super(nameAtom);
	}

	/**
	 * @param nameAtom the name to be used by the prop.
	 * @param file the file that this prop represents.
	 */
	public FileURIPropCnr(Atom nameAtom, File file) {
		super(nameAtom);
		this.file = file;
		try {
			// A File always converts to a file: URL, so the exception is not expected. A null file
			// throws NullPointerException here.
			url = file.toURI().toURL();
		} catch(MalformedURLException ex) {
			throw new InternalError("Shouldn't be", ex);
		}
	}

	/**
	 * Creates a {@link FileURIPropCnr} that represents a URI without a file.
	 * @param nameAtom the name to be used by the prop.
	 * @param url the URL to used by this {@code Prop} to get the content of the URI.
	 * @param modificationTime the last modification time of the referenced URI in milliseconds since January 1, 1970 UTC.
	 * @param size the size in bytes of the URL referenced URI.
	 */
	public FileURIPropCnr(Atom nameAtom, URL url, long modificationTime, long size) {
		super(nameAtom);
		this.url = url;
		this.modificationTime = modificationTime;
		this.size = size;
	}
	
	public URL getURL() {
		return url;
	}

	@Override
	public String getChildReferencePropName(GProp<?> prop) {
		String propReferencePropName = getReferencePropName();
		Atom childAtom = prop.getPropAtom();
		// The data container child shares this prop's reference name. Any other child gets "/"
		// plus its atom name, so "a.css" with $text gives "a.css/$text".
		return Atom.DATA_CONTAINER.equals(childAtom) ? //
				propReferencePropName : propReferencePropName + "/" + childAtom.getAtomName();
	}

	@Override
	public FileURIPropCnr clone() throws CloneNotSupportedException {
		return (FileURIPropCnr)super.clone();
	}

	@Override
	public final boolean isPropFolder() {
		return false;
	}

	@Override
	public final boolean isPropFile() {
		return true;
	}

	public boolean isAssetFile() {
		return true;
	}

	/**
	 * Returns the {@link File} which this {@link FileURIPropCnr} represents.
	 * @return the file this prop represents or {@code null} if it was not created from a file.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the {@link GProp} with the given {@code nameRef}. If the given {@code nameRef} contains a ':' or starts with
	 * a "/", it is resolved by the superclass, otherwise it is resolved relative to the data container.
	 * @param nameRef the name reference to find the prop. Must not be null. empty is allowed and means this.
	 * @return the Prop representing the given named reference or {@code null}, if not found.
	 */
	@Override
	public GProp<?> getPropFromReference(String nameRef) {
		// Names containing ':' or starting with '/' go to the superclass. Others resolve relative
		// to the data container. Without a data container, only "" resolves, and it resolves to
		// this.
		if(nameRef.indexOf(':') >= 0 || nameRef.startsWith("/")) return super.getPropFromReference(nameRef);
		GProp<?> p = getProp(Atom.DATA_CONTAINER);
		return p != null ? p.getPropFromReference(nameRef) : nameRef.isEmpty() ? this : null;
	}

	@Override
	protected GProp<?> getPropReferenceTarget() {
		GProp<?> p = getProp(Atom.DATA_CONTAINER);
		return p instanceof PropCnr ? p : this;
	}

	/**
	 * Returns the size in bytes of the referenced asset file. If an existing {@link File} is referenced, its current
	 * length is returned, otherwise the size given at construction.
	 * @return the size of the referenced file or -1 if size is not known.
	 */
	public long getSize() {
		// Reads the file on each call while it exists. A file-based prop whose file is gone falls
		// back to the unset -1 here and to 0 from getModificationTime.
		return file != null && file.isFile() ? file.length() : size;
	}

	/**
	 * Returns the last modification time of the referenced asset file, measured in milliseconds since January 1, 1970
	 * UTC. If an existing {@link File} is referenced, its current last modification time is returned, otherwise the
	 * modification time given at construction.
	 * @return the last modification time of the prop file or 0 if modification time is not known.
	 */
	public long getModificationTime() {
		return file != null && file.isFile() ? file.lastModified() : modificationTime;
	}

	@Override
	protected final Object equalsTree(PropCnr o, int maxLevel) {
		return super.equalsTree(o, maxLevel);
	}

	@Override
	protected final Object equalsTree(PropCnr o, Class<? extends IGProp<?>> ignoredPropTypes, int maxLevel) {
		// Compares live size and time, so the result changes when the file changes on disk. A
		// mismatch returns o without comparing the children.
		if(o instanceof FileURIPropCnr && //
				getSize() == ((FileURIPropCnr)o).getSize() && //
				getModificationTime() == ((FileURIPropCnr)o).getModificationTime() && //
				Objects.equals(getFile(), ((FileURIPropCnr)o).getFile()) && //
				Objects.equals(getURL(), ((FileURIPropCnr)o).getURL())) {
			return super.equalsTree(((FileURIPropCnr)o), ignoredPropTypes, maxLevel);
		}
		return o;
	}

	@Override
	public final int hashCode() {
		// Also reads the file, so the hash changes whenever the file's size or modification time
		// changes.
		return Objects.hash(getSize(), getModificationTime(), getFile(), getURL());
	}

	@Override
	protected String paramString(boolean inclPropID) {
		return super.paramString(inclPropID) + ",File=" + getFile() + //
				",URL=" + getURL() + //
				",size=" + getSize() + //
				",modificationTime=" + getModificationTime();
	}

}
