package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.ReadTransaction;
import com.galvedor.RunMode;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.event.EventListener;
import com.galvedor.event.EventMulticaster;
import com.galvedor.event.GEvent;
import com.galvedor.event.ParentCnrMoveEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropDisposeEvent;
import com.galvedor.event.PropErrorAttrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.DOMElement;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class GProp<VALUE> implements EventListener, IGProp<VALUE>, Cloneable {
	protected static final boolean GPDEBUG = false;
	
	protected static final int PROP_USER_1 = 0x00020000;
	protected static final int PROP_USER_2 = 0x00040000;
	
	public static final String PROP_ATTR_STRING_READ_ONLY							= "readOnly";
	public static final String PROP_ATTR_STRING_PRIVATE								= "private";
	public static final String PROP_ATTR_STRING_NULLABLE							= "nullable";
	public static final String PROP_ATTR_STRING_EDITOR_PROP							= "editorProp";
	public static final String PROP_ATTR_STRING_PRIVATE_CHANGE_EVENT				= "privateChange";
	public static final String PROP_ATTR_STRING_EXTENDS								= "extends";
	public static final String PROP_ATTR_STRING_EXTENDS_PRIVATE						= "extendsPrivate";
	public static final String PROP_ATTR_STRING_EXTENDS_FINAL						= "extendsFinal";
	public static final String PROP_ATTR_STRING_ERRORED_NAME						= "erroredName";
	
	private Atom propAtom;
	// Flag bits: 0x1 private, 0x2 read-only, 0x4 private change event, 0x8 nullable, 0x10 self-undefined value (transfer only),
	// 0x20 editor, 0x10000 volatile, 0x20000/0x40000 user flags, 0x2000000 virtualizing, 0x4000000 virtualized,
	// 0x8000000 extends final, 0x10000000 extends private, 0x20000000 extended, 0x40000000 create required, 0x80000000 client created
	private int flags = 0x40000000;
	private PropCnr parent;
	private Object value;
	private boolean changed = true;
	private boolean disposed;
	/**
	 * Holds either a single listener or an EventMulticaster chain, or null when there are none.
	 */
	private EventListener listeners;
	private PropError propError;
	private String erroredName;
	
	protected GProp() {
		if (isPropPrivateAtCreation()) flags |= 1;
	}

	protected GProp(Atom atom) {
		this.propAtom = atom;
		if (isPropPrivateAtCreation()) flags |= 1;
	}

	/** 
	 * Disconnects this property and its children from any containers and event mechanisms.
	 * <p>
	 * Specifies that this property does not exist any more.
	 * Once disposed, the property cannot be used any more.
	 * <p>
	 * The {@code onPropDispose()} method can be overridden to be notified after the dispose event has been sent.
	 */
	@Override
	public final void dispose() {
		disposeProp(false);
	}
	
	/**
	 * Runs at most once: the disposed flag is set under the lock before anything else, so later
	 * calls return at once. Children go first. A failing child is logged so its siblings are still
	 * disposed.
	 */
	final void disposeProp(boolean recursive) {
		GProp<?>[] props;
		PropCnr myParent;
		synchronized (this) {
			if (disposed) return;
			disposed = true;
			myParent = this.parent;
			// A container keeps its child array in value. The array is read under the lock so the
			// loop sees one consistent snapshot.
			props = this instanceof PropCnr ? (GProp<?>[])value : null;
		}
		if (props != null) {
			for (GProp<?> child: props) {
				try {
					child.disposeProp(recursive);
				} catch (Throwable t) {
					severe("child.dispose() failed: child=" + child, t);
				}
			}
		}
		// The event is sent while listeners and parent are still set, so both can receive it. Both
		// are cleared only afterwards.
		onEvent(new PropDisposeEvent(this, myParent, recursive));
		this.listeners = null;
		onPropDispose();
		this.parent = null;
	}
	
	/** 
	 * Tells if this property is disposed.
	 * @return true if this property is disposed
	 * @see #dispose()
	 */
	@Override
	public final boolean isDisposed() {
		return this.disposed;
	}

	/**
	 * Finalization disposes the property; a failure is logged so super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			dispose();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Failed finalize", t);
		}
		super.finalize();
	}

	public void post(Runnable runnable) {
		post(null, runnable);
	}
	
	/**
	 * A null worker means the application worker. In designer run mode, the runnable goes to the
	 * designer queue instead. When no worker is found, the runnable is dropped, and this is logged
	 * only for virtualized properties.
	 */
	public void post(Worker worker, Runnable runnable) {
		if (worker == null) {
			if (RunMode.isDesignerRunMode()) {
				RunMode.designerPost(runnable);
				return;
			}
			try {
				worker = getAppWorker();
			} catch (IllegalStateException ex) {
				severe("Failed posting runnable, no worker found: " + ex.getMessage());
				return;
			}
		}
		if (worker != null) {
			worker.post(runnable);
		} else if (isPropVirtualized()) {
			severe("Failed posting runnable, no worker found");
		}
	}

	/**
	 * Returns null when there is no application gyro. It throws only for a virtualized property in
	 * a server run mode.
	 */
	public Worker getAppWorker() {
		final IAppSessionGyro appGyro = getAppSessionGyro();
		Worker worker;
		if (appGyro != null) {
			worker = appGyro.getAppWorker();
		} else {
			worker = null;
			if (isPropVirtualized()) {
				if (RunMode.isAnyServerRunMode()) {
					throw new IllegalStateException("AppSessionGyro is not found");
				}
			}
		}
		return worker;
	}

	public Worker getClientWorker() {
		final IClientSessionGyro appGyro = getClientSessionGyro();
		Worker worker;
		if (appGyro != null) {
			worker = appGyro.getClientWorker();
		} else {
			worker = null;
			if (isPropVirtualized()) {
				if (RunMode.isAnyServerRunMode()) {
					throw new IllegalStateException("ClientSessionGyro is not found");
				}
			}
		}
		return worker;
	}
	
	private static final EventListener[] EMPTY_LISTENERS = new EventListener[] {};

    /**
     * Returns an array of all the event-handling listeners
     * registered on this property component.
     * Returns an empty array if no such listeners have been added.
     */
    public EventListener[] getListeners() {
		// Read once so the null check and the use see the same reference.
		EventListener _listeners = this.listeners;
		if (_listeners == null) return EMPTY_LISTENERS;
		final ArrayList<EventListener> lst = new ArrayList<EventListener>();
		if (_listeners instanceof EventMulticaster) {
			((EventMulticaster)_listeners).populate(lst);
		} else {
			lst.add(_listeners);
		}
		return lst.toArray(new EventListener[lst.size()]);
	}

	@Override
	public final Object getTreeLock() {
		// The lock of the topmost ancestor, or this property when detached. The lock object
		// therefore changes when the property is re-parented.
		PropCnr parent = this.parent;
		return parent != null ? parent.getTreeLock() : this;
	}

	@Override
	public final boolean isPropClientCreated() {
		return (flags & 0x80000000) != 0;
	}

	/**
	 * Override to receive cache invalidation notification.
	 */
	protected void onPropInvalidateCache() {
	}

	@Override
	public void resolveRuntimeReferences(IRuntimeResolver resolver) {
	}
	
	@Override
	public abstract Class<?>[] getValueClasses();
	
	//
	//-- Cloning
	//
	@SuppressWarnings("unchecked")
	@Override
	public GProp<VALUE> clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone's value field refers to the same
		// object as the original's. For a container, that object is the child array.
		final GProp<VALUE> prop = (GProp<VALUE>)super.clone();
		prop.resetAfterClone();
		return prop;
	}
	
	/**
	 * Only the error object is duplicated, so error edits on the clone do not reach the original.
	 * All other flags are kept, and create required is set again.
	 */
	private void resetAfterClone() {
		//
		//-- Clear references
		//
		this.changed = true;
		this.listeners = null;
		this.disposed = false;
		this.parent = null;
		flags |= 0x40000000;
		if (this.propError != null) {
			this.propError = this.propError.clone();
		}
		onPropInvalidateCache();
	}
	
	/**
	 * This calls Object.clone directly, so clone() overrides in subclasses do not run for extended
	 * copies.
	 */
	public GProp<?> extendsClone() throws CloneNotSupportedException {
		final GProp<?> prop = (GProp<?>)super.clone();
		prop.resetAfterClone();
		prop.setPropExtended(true);
		return prop;
	}

	/**
	 * Called to {@code prepare} a property tree.
	 * @param appGyro The application owner
	 * @param moduleOwner The module owner
	 * @param firstTime Flag passed by the caller
	 * @param errors List of error throwables
	 * @throws PropException If preparation fails
	 */
	protected void onPrepare(IAppOwner appGyro, IModuleOwner moduleOwner, boolean firstTime, List<Throwable> errors) throws PropException {
	}
	
	protected boolean isPropVirtualizing() {
		return (flags & 0x2000000) != 0;
	}


	void clearVirtualizing() {
		flags &= ~0x2000000;
	}
	
	/**
	 * Called to create a clone for the virtualized environment.
	 * 
	 * @param appGyro The application gyro
	 * @param clientGyro The client gyro
	 * @param vs The virtualspace
	 * @return The new clone 
	 * @throws PropException If a property exception occurs
	 */
	protected GProp<?> virtualize(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs) throws CloneNotSupportedException, PropException {
		// The original must be neither virtualized nor in the middle of virtualizing. The
		// virtualizing bit is set only for the duration of clone(), so it is copied into the clone
		// and stays set there until clearVirtualizing. The original gets it back cleared.
		final GProp<?> clone;
		synchronized (this) {
			if ((flags & 0x6000000) != 0) {
				if ((flags & 0x4000000) != 0) {
					throw new IllegalStateException("Already Virtualized: " + this);
				}
				if ((flags & 0x2000000) != 0) {
					throw new IllegalStateException("Virtualizing flag is set: " + this);
				}
			}
			flags |= 0x2000000;
			clone = clone();
			flags &= ~0x2000000;
		}
		
		// Virtualized and create required
		clone.flags |= 0x44000000;
		return clone;
	}
	
	protected void onVirtualizationCompleted(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs, boolean isClone) {
	}
	
	boolean tryMarkVirtualized() {
		if ((flags & 0x4000000) != 0) {
			return false;
		}
		flags |= 0x4000000;
		return true;
	}
	
	@Override
	public IAppSessionGyro getAppSessionGyro() {
		PropCnr parent = this.parent;
		return parent != null ? parent.getAppSessionGyro() : null;
	}
	
	@Override
	public IClientSessionGyro getClientSessionGyro() {
		PropCnr parent = this.parent;
		return parent != null ? parent.getClientSessionGyro() : null;
	}
	
	//
	// Structure
	//
	@Override
	public final boolean renameProp(Atom atom) throws PropException {
		// The argument is dereferenced first, so a null atom throws. A detached property is
		// renamed in place; an attached one delegates to its parent.
		if (atom.equals(propAtom)) return false;
		final PropCnr _parent;
		Atom oldName;
		synchronized (this) {
			oldName = this.propAtom;
			_parent = this.parent;
			if (_parent == null) {
				this.propAtom = atom;
				// Without listeners, the name event is skipped.
				if (this.listeners == null) return true;
			}
		}
		if (_parent != null) {
			return _parent.renameProp22(this, atom, false);
		}
		onEvent(new PropNameEvent(this, oldName, false));
		return true;
	}
	
	public final boolean renameProp2(Atom atom) {
		try {
			return renameProp(atom);
		} catch (PropException ex) {
			// Turns the checked exception into an error for callers that cannot declare it.
			throw new InternalError("Failed rename property", ex);
		}
	}
	
	final void setPropAtom(Atom atom) {
		this.propAtom = atom;
	}
	
	@Override
	public final Atom getPropAtom() {
		return this.propAtom;
	}
	
	@Override
	public final String getPropName() {
		return propAtom != null ? propAtom.getAtomName() : null;
	}
	
	public String getPropErroredName() {
		return this.erroredName;
	}

	public boolean setPropErroredName(String erroredName) throws PropTypeException {
		String oldErroredName;
		synchronized (this) {
			if (erroredName == null && this.erroredName == null) return false;
			if (erroredName != null && this.erroredName != null && erroredName.equals(this.erroredName)) return false;
			oldErroredName = this.erroredName;
			this.erroredName = erroredName;
		}
		setChanged();
		onEvent(new PropAttrEvent(this, 5, erroredName, oldErroredName, false));
		return true;
	}
	
	@Override
	public FolderURIPropCnr getModuleFolder(String name) {
		PropCnr root = getRootParent();
		if (root == null) {
			return null;
		}
		return root.getProp(name, FolderURIPropCnr.class);
	}
	
	@Override
	public FolderURIPropCnr getModuleFolder(IPluginDescriptor<?> pluginDescriptor) {
		return getModuleFolder(pluginDescriptor.getModuleDirectory());
	}

	/**
	 * Non-root properties forward the question upward with themselves as breadcrumb. Roots must
	 * override these lookups; the base version asserts and returns null.
	 */
	public String getRootName(GProp<?> breadcrumb) {
		if (isPropRoot()) {
			assert false : "getRootName(\"" + breadcrumb + "\") called for non-root property container: " + this;
			return null;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		assert parent != null : "getRootName(\"" + breadcrumb + "\") has no parent: " + this;
		return parent != null ? parent.getRootName(this) : null;
	}

	public String getProjectName(GProp<?> breadcrumb, String aliasName) {
		if (isPropRoot()) {
			assert false : "getProjectName(\"" + breadcrumb + "\",\"" + aliasName + "\") called for non-root property container: " + this;
			return null;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		assert parent != null : "getProjectName(\"" + breadcrumb + "\",\"" + aliasName + "\") has no parent: " + this;
		return parent != null ? parent.getProjectName(this, aliasName) : null;
	}

	public String getAliasName(GProp<?> breadcrumb, String projectName) {
		if (isPropRoot()) {
			assert false : "getAliasName(\"" + breadcrumb + "\",\"" + projectName + "\") called for non-root property container: " + this;
			return null;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		assert parent != null : "getAliasName(\"" + breadcrumb + "\",\"" + projectName + "\") has no parent: " + this;
		return parent != null ? parent.getAliasName(this, projectName) : null;
	}

	public PropCnr getRootFromName(GProp<?> breadcrumb, String name) {
		if (isPropRoot()) {
			assert false : "getRootFromName(\"" + breadcrumb + "\",\"" + name + "\") called for non-root property container: " + this;
			return null;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		assert parent != null : "getRootFromName(\"" + breadcrumb + "\",\"" + name + "\") has no parent: " + this;
		return parent != null ? parent.getRootFromName(this, name) : null;
	}
	
	@Override
	public String getFullPropName() {
		return getFullPropName(this);
	}
	
	/**
	 * Example: a root with name R above a and b gives "R/a/b" from b. A detached container gives
	 * "/" plus its own name. A null atom throws here, which the debug variant avoids.
	 */
	public String getFullPropName(GProp<?> breadcrumb) {
		if (isPropRoot()) {
			String name = getRootName(breadcrumb);
			assert name != null : "getFullPropName(\"" + breadcrumb + "\") is broken, getRootName(\"" + breadcrumb + "\")==null: " + this;
			return name;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		if (parent == null) {
			assert this instanceof PropCnr : "getFullPropName(\"" + breadcrumb + "\") is broken, not PropCnr instance: " + this;
			return "/" + propAtom.getAtomName();
		}
		return parent.getFullPropName(this) + "/" + propAtom.getAtomName();
	}
	
	@Override
	public String getFullPropNameDebug() {
		return getFullPropNameDebug(this);
	}
	
	public String getFullPropNameDebug(GProp<?> breadcrumb) {
		if (isPropRoot()) {
			String name = getRootName(breadcrumb);
			if (name == null) {
				name = "<?>";
			}
			return name;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		String name;
		name = propAtom != null ? propAtom.getAtomName() : "<?null?>";
		if (parent == null) {
			if (this instanceof PropCnr) {
				return "/" + name;
			}
			return "<?BrokenRoot?>/" + name;
		}
		return parent.getFullPropNameDebug(this) + "/" + name;
	}

	@Override
	public final String getRelativePropName(IPropCnr ancestor) {
		// Walks up from this property. Example: from y in A/x/y with ancestor A, the result is
		// "x/y". Returns null when a root or the top is reached before the ancestor.
		if (this == ancestor) return "";
		String path;
		PropCnr parent = this.parent;
		if (parent != null && !isPropRoot()) {
		    path = getPropName();
			for (; parent != ancestor; parent = parent.getParent()) {
	            if (parent == null || parent.isPropRoot()) return null; // ancestor not reached - null
	            path = parent.getPropName() + "/" + path;
			}
            return path;
		}
		if (ancestor == null && isPropRoot()) {
			return "";
		}
		return null;
	}
	
	/** 
	 * Tells if this property is a root of a module.
	 * @return true if this property is a module root
	 * @see #getFullPropName()
	 */
	@Override
	public boolean isPropRoot() {
		return false;
	}
	
	public boolean isPropRootLoading() {
		return false;
	}

	protected boolean isPropRootTreeModificationsAllowed() {
		return false;
	}

	@Override
	public PropMgr getPropRootPropMgr() {
		if (isPropRoot()) {
			ILog.SEVERE(getClass(), "getPropRootPropMgr() not overridden!");
			return null;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getPropRootPropMgr() : null;
	}
	
	@Override
	public boolean isPropReferenceTreeValid() {
		if (disposed) return false;
		if (isPropRoot()) {
			return getPropRootPropMgr() != null;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.isPropReferenceTreeValid() : false;
	}
	
	@Override
	public boolean isPropFolder() {
		return false;
	}

	@Override
	public boolean isPropFile() {
		return false;
	}

	@Override
	public final String mapAliasToReference(String refProp) {
		return mapAliasToReference(this, refProp);
	}
		
	/**
	 * Only names starting with "*" are rewritten, and only at the root when ':' is directly
	 * followed by '/'. Example: "*lib:/a/b" with project "proj" for alias "lib" gives "proj:/a/b".
	 * An unknown alias returns the input, star included.
	 */
	public String mapAliasToReference(GProp<?> breadcrumb, String refProp) {
	    if (!refProp.startsWith("*")) return refProp;
		if (isPropRoot()) {
			int mark  = refProp.indexOf(':');
			int slash = refProp.indexOf('/');
			if (mark > 0 && (mark + 1) == slash) {
				String name = getProjectName(breadcrumb, refProp.substring(1, mark));
				if (name != null) {
					return name + refProp.substring(mark);
				}
			}
			return refProp;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		assert parent != null : "mapAliasToReference(\"" + breadcrumb + "\",\"" + refProp + "\") has no parent: " + this;
		return parent != null ? parent.mapAliasToReference(this, refProp) : refProp;
	}
	
	@Override
	public final String mapReferenceToAlias(String refProp) {
		return mapReferenceToAlias(this, refProp);
	}

	/**
	 * Inverse of mapAliasToReference. Example: "proj:/a/b" with alias "lib" gives "*lib:/a/b".
	 */
	public String mapReferenceToAlias(GProp<?> breadcrumb, String refProp) {
		if (isPropRoot()) {
			int mark  = refProp.indexOf(':');
			int slash = refProp.indexOf('/');
			if (mark > 0 && (mark + 1) == slash) {
				String name = getAliasName(breadcrumb, refProp.substring(0, mark));
				if (name != null) {
					return "*" + name + refProp.substring(mark);							
				}
			}
			return refProp;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		assert parent != null : "mapReferenceToAlias(\"" + breadcrumb + "\",\"" + refProp + "\") has no parent: " + this;
		return parent != null ? parent.mapReferenceToAlias(this, refProp) : refProp;
	}
	
	@Override
	public final String mapReferenceToProjectRelative(String path) {
		final String name = getRootName(this);
		// Precondition: the path starts with the root name, whose characters are replaced by ".".
		// Example: with a 4-character name, "abcd/x" becomes "./x".
		if (name == null || name.isEmpty()) return path;
		return "." + path.substring(name.length());
	}
	
	@Override
	public final String getReferencePropName() {
		if (isPropRoot()) {
			String name = getRootName(this);
			assert name != null : "getReferencePropName() is broken, getRootName()==null: " + this;
			return name;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getChildReferencePropName(this) : "/" + propAtom.getAtomName();
	}
	
	public final String getReferencePropNameNoAssert() {
		if (isPropRoot()) {
			return getRootName(this);
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getChildReferencePropName(this) : "/" + propAtom.getAtomName();
	}
	
	public String getChildReferencePropName(GProp<?> breadcrumb) {
		if (isPropRoot()) {
			String name = getRootName(breadcrumb);
			assert name != null : "getChildReferencePropName(\"" + breadcrumb + "\") is broken, getRootName(\"" + breadcrumb + "\")==null: " + this;
			return name + "/" + breadcrumb.getPropName();
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getChildReferencePropName(this) + "/" + breadcrumb.getPropName() : "/" + breadcrumb.getPropName();
	}
	
	@Override
	public GProp<?> getPropFromReference(String refProp) {
		if (refProp.isEmpty()) {
			warning("getPropFromReference(" + refProp + ") is invalid: empty string");
			return null;
		}
		final int slash = refProp.indexOf('/');
		final int mark  = refProp.indexOf(':');
		if (mark > 0 && refProp.indexOf(':', mark + 1) > 0) {
			return null;
		} else if (slash == 0 && mark < 0) {
			// "/path"
		} else if (mark > 0 && mark + 1 == slash) {
			// "module:/path"
		} else if (mark > 0 && slash < 0 && refProp.length() == mark + 1) {
			// "module:"
		} else {
			return null;
		}
		return getPropFromReference(this, refProp);
	}
	
	/**
	 * Relative steps resolve through getPropReferenceTarget. Absolute and module forms are handed
	 * up to the root. The root strips one leading "/" and continues from itself.
	 */
	public GProp<?> getPropFromReference(GProp<?> breadcrumb, String refProp) {
		if (refProp.isEmpty()) return getPropReferenceTarget();
		final int slash = refProp.indexOf('/');
		final int mark  = refProp.indexOf(':');
		if (mark >= 0) {
			if (slash < 0) {
				if (isPropRoot()) {
					return getRootFromName(breadcrumb, refProp.substring(0, mark));
				}
			} else {
				if (isPropRoot()) {
					final PropCnr pc = getRootFromName(breadcrumb, refProp.substring(0, mark));
					return pc != null ? pc.getPropFromReference(breadcrumb, refProp.substring(slash + 1)) : null;
				}
			}
		} else if (slash > 0) {
			if (this instanceof PropCnr) {
				final GProp<?> prop = ((PropCnr)getPropReferenceTarget()).getProp(refProp.substring(0, slash));
				if (prop instanceof PropCnr) {
					return prop.getPropFromReference(this, refProp.substring(slash + 1));
				}
			}
			return null;
		} else if (slash < 0) {
			if (this instanceof PropCnr) {
				final GProp<?> prop = ((PropCnr)getPropReferenceTarget()).getProp(refProp);
				return prop != null ? prop.getPropReferenceTarget() : null;
			}
			return null;
		}
		if (isPropRoot()) {
			return getPropFromReference(breadcrumb, refProp.substring(slash + 1));
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getPropFromReference(this, refProp) : null;
	}
	
	protected GProp<?> getPropReferenceTarget() {
		return this;
	}

	@Override
	public GProp<?> getPropFromPath(String relativePath) {
		return getPropFromPath(this, relativePath);
	}
	
	/**
	 * Handles "", "..", "../" prefixes, "module:/path", "module:", "a/b", "name" and "/path". ".."
	 * may return null at the top. A colon form met below the root is passed up unchanged.
	 */
	public final GProp<?> getPropFromPath(GProp<?> breadcrumb, String relativePath) {
		if (relativePath.isEmpty()) return this;
		if (relativePath.equals("..")) return parent;
		if (relativePath.startsWith("../")) {
			PropCnr parent = this.parent; // Do not synchronize on client code
			return parent != null ? parent.getPropFromPath(this, relativePath.substring(3)) : null;
		}
		final int slash = relativePath.indexOf('/');
		final int mark  = relativePath.indexOf(':');
		if (mark >= 0) {
			if (relativePath.indexOf(':', mark + 1) > 0) {
				warning("getPropFromPath(" + relativePath + ") called with more than one colon ':' in path");
				return null;
			}
			if (slash >= 0) {
			    if (slash != mark + 1) {
			        warning("getPropFromPath(" + relativePath + ") called without invalid module/path specification");
			        return null;
			    }
				// As for the context of getPropFromPath(...), this property must be the root of the other plug-in module "relativePath.substring(0, mark)"
				if (isPropRoot()) {    					
					final PropCnr pc = getRootFromName(breadcrumb, relativePath.substring(0, mark));
					return pc != null ? pc.getPropFromPath(breadcrumb, relativePath.substring(slash + 1)) : null;
				}
				PropCnr parent = this.parent; // Do not synchronize on client code
				return parent != null ? parent.getPropFromPath(this, relativePath) : null;
			}
			if (isPropRoot()) {
				return getRootFromName(breadcrumb, relativePath.substring(0, mark));
			}
		} else if (slash > 0) {
			if (this instanceof PropCnr) {
				final GProp<?> prop = ((PropCnr)this).getProp(relativePath.substring(0, slash));
				if (prop instanceof PropCnr) {
					return prop.getPropFromPath(this, relativePath.substring(slash + 1));
				}
			}
			return null;
		} else if (slash < 0) {
			return this instanceof PropCnr ? ((PropCnr)this).getProp(relativePath) : null;
		}
		if (isPropRoot()) {
			// This restarts with the root itself as breadcrumb.
			return getPropFromPath(relativePath.substring(1));
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getPropFromPath(this, relativePath) : null;
	}
	
	@Override
	public final boolean isPropChildOf(IPropCnr parent) {
		// True for any ancestor, not only the direct parent. With null, it is true for every
		// property because each chain ends in a null parent.
		for (GProp<?> p = this; p != null; p = p.parent) {
			if (p.parent == parent) return true;
		}
		return false;
	}
	
	@Override
	public final void setParent(IPropCnr container) {
		assert container == null || container instanceof PropCnr : "Parent not instanceof PropCnr: " + container;
		assert container == null || !container.isDisposed() : "Parent is disposed: " + container + ", fullpath = " + container.getFullPropNameDebug();
		final PropCnr newParent = (PropCnr)container;
		final PropCnr oldParent = this.parent;
		if (oldParent != newParent) {
			this.parent = newParent;
			try {
				onPropParentChanged(oldParent, newParent);
			} catch (Throwable t) {
				severe("onPropParentChanged failed, oldParent = " + oldParent + ", newParent = " + newParent, t);
			}
		}
	}
	
	@Override
	public final PropCnr getParent() {
		return parent;
	}
    
    @SuppressWarnings("unchecked")
	@Override
    public final <PROPCNR extends PropCnr> PROPCNR getParent(Class<PROPCNR> clazz) {
    	final PropCnr parent = this.parent;
		return clazz.isInstance(parent) ? (PROPCNR)parent : null;
    }
    
	/**
	 * Returns the root of the property.
	 * - only returns the root if it is of type {@code PropCnr}!
	 * @return the root property or null
	 */
	@Override
	public final PropCnr getRootParent() {
		return findRootParent(this);
	}
	
	/**
	 * Returns the root of the property without assertions.
	 * - only returns the root if it is of type {@code PropCnr}!
	 * @return the root property or null
	 */
	public final PropCnr getRootParentNoAssert() {
		return findRootParentNoAssert(this);
	}

	
	PropCnr findRootParent(GProp<?> breadcrumb) {
		assert !disposed : "Property is disposed in call to getRootParent(" + breadcrumb + "): " + this;
		if (isPropRoot()) {
			assert this instanceof PropCnr : "Root property is not PropCnr in call to getRootParent(" + breadcrumb + "): " + this;
			return this instanceof PropCnr ? (PropCnr)this : null;
		} else {
			PropCnr parent = getParent();
			if (parent == null) {
				assert false : "Root not found (parent is null) in call to getRootParent(" + breadcrumb + "): " + this;
				return null;
			} else {
				return parent.findRootParent(this);
			}
		}
	}

	PropCnr findRootParentNoAssert(GProp<?> breadcrumb) {
        if (isPropRoot()) {
            return this instanceof PropCnr ? (PropCnr)this : null;
        } else {
            PropCnr parent = getParent();
            if (parent == null) {
                return null;
            } else {
                return parent.findRootParentNoAssert(this);
            }
        }
    }

	public final boolean isProxied() {
		for (GProp<?> p = this; p != null; p = p.parent) {
			if (p instanceof IProxyProp) return true;
		}
		return false;
	}

	@Override
	public final Atom[] getAtomPath(PropCnr base) {
		// Two passes under the tree lock. The first counts the steps to base; the second fills the
		// array from the end so it reads top-down. Example: from y in B/x/y with base B, the
		// result is [x, y]. Returns null when base is not an ancestor. A null base includes the
		// topmost ancestor's name.
		synchronized (getTreeLock()) {
			Atom path[] = null;
			int i = 0;
			for (GProp<?> p = this; p != base; p = p.parent, i++) {
				if (p == null) return null;						
			}
			path = new Atom[i];
			for (GProp<?> p = this; p != base; p = p.parent) {
				if (p == null || i == 0) return null;
				path[--i] = p.propAtom;
			}
			return i == 0 ? path : null;
		}
	}

	/**
	 * Get property path in reverse order (top level first)
	 * @param includeSelf true to include this property if it is a container
	 * @return Array of PropCnr starting with the top level container.
	 */
	@Override
	public final PropCnr[] getPropPath(boolean includeSelf) {
		return getPropPath(includeSelf, null);
	}			
	
	/**
	 * Get property path in reverse order (top level first)
	 * @param includeSelf true to include this property if it is a container
	 * @param top Include path up until (including top ancestor)
	 * @return Array of PropCnr starting with the top level container.
	 */
	@Override
	public final PropCnr[] getPropPath(boolean includeSelf, IPropCnr top) {
		// Built top-down by inserting at the front. The walk stops after adding top, or at the
		// topmost ancestor when top is not on the chain.
		final ArrayList<PropCnr> path= new ArrayList<PropCnr>();
		if (includeSelf && this instanceof PropCnr) {
			path.add((PropCnr)this);
		}
		for (PropCnr p= getParent(); p != null; p = p.getParent()) {
			if (path.isEmpty()) {
				path.add(p);
			} else {
				path.add(0, p);
			}
			if (p == top) break;
		}
		return path.toArray(new PropCnr[path.size()]);
	}			

	/**
	 * Return environmental variables.
	 * <p>
	 * Environmental variables as found within container hierarchy.
	 * If not found, null is returned.
	 * @return environmental variables or null
	 */
	@Override
	public EnvProps getEnvironment() {
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getEnvironment() : null;
	}	
	/**
	 * Returns the property index within the containing property container.
	 * @return the index as given by the parent container, or -1 if no parent container is found
	 */
	@Override
	public final int getPropIndex() {
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent == null ? -1 : parent.getPropIndex(this);
	}
	
	protected void onPropParentChanged(PropCnr oldParent, PropCnr newParent) {
	}
	
	@Override
	public final boolean moveProp(PropCnr newParent) throws PropException {
		return moveProp(newParent, null, null, false);
	}

	@Override
	public final boolean moveProp(PropCnr newParent, Atom newName, Atom referenceName, boolean insertAfter) throws PropException {
		final PropCnr oldParent = getParent();
		if (oldParent == null) throw new PropException(this, "No parent");
		int index = -1;
		if (newParent.usesPropIndex()) {
			if (referenceName != null) {
				index = newParent.getPropIndex(referenceName);
				if (index < 0) throw new PropException(this, "Reference " + referenceName + " not found in move container: " + newParent);
			}
		} else {
			// A container without indexes has no order, so moving within it is a no-op that
			// reports success.
			if (oldParent == newParent) return true;
		}
		if (oldParent != newParent) {
			if (insertAfter && index >= 0) {
				index++;			
			}
		} else {
			if (!newParent.usesPropIndex()) return true;
			if (index >= 0) {
				final int propIndex = newParent.getPropIndex(this);
				if (propIndex < 0) throw new PropException(this, "Property not found in move container: " + newParent);
				if (propAtom.equals(referenceName)) throw new PropException(this, "Reference " + referenceName + " is the moved property");
				if (insertAfter) {
					if (++index == propIndex) return true;
				} else {
					if ((index - 1) == propIndex) return true;
				}
				// Removing this property first shifts every later sibling down by one.
				if (propIndex < index) index--;
			}
		}
		return moveProp(newParent, newName, index);
	}
	
	@Override
	public final boolean moveProp(PropCnr newParent, Atom newName, int newIndex) throws PropException {
		final PropCnr oldParent = getParent();
		if (oldParent == null) throw new PropException(this, "No parent");

		// Check containers - throw if no modifications allowed
		newParent.throwIfReadOnly();
		if (oldParent != newParent) {
			oldParent.throwIfReadOnly();
		}
		
		if (newName == null) newName = this.getPropAtom();
		final GProp<?> p = newParent.getProp(newName);
		if (p != null && p != this) {
			throw new PropException(this, "Duplicate property in receiving container: " + p);
		}
		final GProp<?>[] oldProps = (GProp<?>[])oldParent.getPropValue();
		
		if (!oldParent.removePropInternal(this, -1, null, null, null, true, null)) return false;
		
		// The property is detached before renaming, so renameProp renames in place rather than
		// asking the old parent.
		setParent(null);
		final Atom oldName = this.propAtom;
		if (!newName.equals(this.propAtom)) {
			renameProp(newName);
		}
		// The insert result is returned, but the move events are sent either way. The self event
		// reuses the attachments collected by the parent event.
		final boolean rc = newParent.insertPropInternal(this, newIndex, false, false, null, true, null);		
		final PropMoveEvent pme1 = new PropMoveEvent(6, this, oldName, oldParent, oldProps);
		oldParent.onEvent(pme1);
		final PropMoveEvent pme2 = new PropMoveEvent(7, this, oldName, oldParent, oldProps);
		pme2.addAttachments(pme1.getAttachments());
		onEvent(pme2);
		if (this instanceof PropCnr) {
			onEvent(new ParentCnrMoveEvent((PropCnr)this, oldName, oldParent));
		}
		return rc;
	}

	protected void onPropDispose() {
		// Override to receive dispose event notification
	}
	
	@Override
	public final void setChanged() {
		synchronized (this) {
			onPropInvalidateCache();
			this.changed = true;
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		if (parent != null) {
			parent.setChanged();
		}
	}
	
	@Override
	public final synchronized boolean hasChanged() {
		return this.changed;
	}

	
	/**
	 * Resets the changed flags for a given property and its children.
	 */
	protected final void resetChangedTree() {
		GProp<?>[] props;
		synchronized (this) {
			this.changed = false;
			if (this instanceof PropCnr) {
				props = (GProp<?>[])this.value;
			} else {
				return;
			}
		}
		for (GProp<?> p: props) {
			p.resetChangedTree();
		}		
	}
	
	/**
	 * Clears the changed flags of all descendant containers, then recomputes them from their children.
	 */
	void resetChangedFlags() {
		assert this instanceof PropCnr : "Not PropCnr";
		clearChangedTree((PropCnr)this);
		propagateChanged(this);
	}

	private static void clearChangedTree(PropCnr parent) {
		final GProp<?>[] props = (GProp<?>[])parent.getPropValue();
		for (GProp<?> c: props) {
			if (c instanceof PropCnr) {
				c.changed = false;
				clearChangedTree((PropCnr)c);
			}
		}
	}

	private static boolean propagateChanged(GProp<?> parent) {
		boolean changed = parent.changed;
		if (parent instanceof PropCnr) {
			final GProp<?>[] props = (GProp<?>[])parent.value;
			for (GProp<?> c: props) {
				changed |= propagateChanged(c);
			}
			parent.changed = changed;
		}
		return changed;
	}
	
	//
	//-- Property flags
	//
	protected boolean isPropPrivateAtCreation() {
		return false;
	}
	
	/**
	 * Change the private/public state of the given property.
	 * 
	 * @param state true to make private 
	 */
	@Override
	public final boolean setPropPrivate(boolean state) {
		// A property private at creation can never become non-private.
		if (!state && isPropPrivateAtCreation()) {
			ILog.SEVERE(getClass(), "Failure to modify private property state: cannot change to non-private", getFullPropNameDebug(), this);			
			return false;
		}
		boolean oldState;
		synchronized (this) {
			oldState = (flags & 1) != 0;
			if (state == oldState) return false;
			if (state) {
				flags |= 1;
			} else {
				flags &= ~1;
			}
		}
		onEvent(new PropAttrEvent(this, 2, state ? Boolean.TRUE : Boolean.FALSE, oldState ? Boolean.TRUE : Boolean.FALSE, false));
		return true;
	}
	
	/**
	 * Marks the property as requiring creation.
	 */
	protected final synchronized void setPrivateCreateRequiredProp() {
		this.flags |= 0x40000000;
	}
    
	/**
	 * Return the private/public state of the property.
	 * @return true if private
	 */
	@Override
	public final boolean isPropPrivate() {
		return  (flags & 1) != 0;
	}
	
	/**
	 * Tells if this property is communicating, as decided by its parent container.
	 * @return true if communicating
	 */
	@Override
	public boolean isPropCommunicating() {
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null && parent.isPropCommunicating();
	}

	/**
	 * Make property volatile.
	 * <p>
	 * Volatile property will not be serialized to XML.
	 */
	public final synchronized void setPropVolatile() {
		flags |= 0x10000;
	}
	
	/**
	 * Return the volatility state of the property.
	 * @return true if property represent runtime prop (non-persistent)
	 */
	public final boolean isPropVolatile() {
		return (flags & 0x10000) != 0;
	}
	
	/**
	 * Tells if the property is volatile or for the editor only.
	 * @return true if volatile or editor-only
	 */
	protected boolean isPropVolatileOrEditorOnly() {
		return (flags & 0x10020) != 0;
	}

	/**
	 * Return the virtualize state of the property.
	 * @return true if property is in virtual space
	 */
	@Override
	public final boolean isPropVirtualized() {
		return (flags & 0x4000000) != 0;
	}
	
	/**
	 * The compound assignment narrows the result to int, so only the low 32 bits take effect. Any
	 * flag bit can be set this way.
	 */
	protected final synchronized void setPropUSER(long bits) {
		flags |= bits;
	}
	
	protected final synchronized void removePropUSER(long bits) {
		flags &= ~bits;
	}
	
	protected final boolean isPropUSER(long bits) {
		return (flags & bits) != 0;
	}
	
	/**
	 * Change the readOnly/readWrite state of the given property.
	 * @param state true to make read-only
	 */
	@Override
	public final boolean setPropReadOnly(boolean state) {
		boolean oldState;
		synchronized (this) {
			oldState = (flags & 2) != 0;
			if (state == oldState) return false;
			if (state) {
				flags |= 2;
			} else {
				flags &= ~2;
			}
		}
		onEvent(new PropAttrEvent(this, 1, state ? Boolean.TRUE : Boolean.FALSE, oldState ? Boolean.TRUE : Boolean.FALSE, false));
		return true;
	}
	
	/**
	 * Return the readOnly/readWrite state of the property.
	 */
	@Override
	public final boolean isPropReadOnly() {
		return  (flags & 2) != 0;
	}	
	
	
	/**
	 * Check editable.
	 * <p>
	 * This method is used to check if a property is available for
	 * edit - if not throw an exception.
	 * @throws PropTypeException if read-only.
	 */
	protected final void throwIfReadOnly() throws PropTypeException {
		// The assertion is evaluated only when assertions are enabled. The read-only flag is
		// always enforced.
		if ((flags & 2) != 0) throw new PropTypeException(this, "Property " + toString() + " is read-only");
		assert isModificationAllowed() : "Property modification not allowed: " + this + " -- in root: " + getRootParent();
	}

	/**
	 * On a server, a non-virtualized property may change only when detached from a root, or when
	 * its root is loading or allows tree modifications.
	 */
	private boolean isModificationAllowed() {
		if ((flags & 0x4000000) == 0 && RunMode.isAnyServerRunMode()) {
            PropCnr p = findRootParentNoAssert(this);
            return p == null || p.isPropRootTreeModificationsAllowed() || p.isPropRootLoading();
		}
		return true;
	}
	
	/**
	 * Change the nullable state of the given property.
	 * @param state true to make null-able
	 */
	@Override
	public final boolean setPropNullable(boolean state) {
		boolean oldState;
		synchronized (this) {
			oldState = (flags & 8) != 0;
			if (state == oldState) return false;
			if (state) {
				flags |= 8;
			} else {
				flags &= ~8;
			}
		}
		onEvent(new PropAttrEvent(this, 3, state ? Boolean.TRUE : Boolean.FALSE, oldState ? Boolean.TRUE : Boolean.FALSE, false));
		return true;
	}
	
	/**
	 * Return the nullable state of the property.
	 */
	@Override
	public final boolean isPropNullable() {
		return  (flags & 8) != 0;
	}	

	public final synchronized void setPropForEditor(boolean state) {
		flags = state ? flags | 0x20 : flags & ~0x20;
	}
	
	public final boolean isPropForEditor() {
		return  (flags & 0x20) != 0;
	}

	/**
	* Return the Errors tag for this IProp tree from the top level root.
	* @return ErrorsProp or null
	*/
	@Override
	public ErrorsProp getErrorsProp() {
		PropCnr parent = getParent();
		return parent != null ? parent.getErrorsProp() : null;
	}
	
	/**
	 * Adds a Property error item to this property.
	 * @param errorItem IPropError item
	 * @return True/false if error item was added successfully.
	 */
	@Override
	public final boolean addPropError(IPropErrorItem errorItem) {
		// The severity is read before the lock so the event can report old against new. When an
		// item is added to existing errors, that object is changed in place, so old and new in the
		// event are the same object. A refused item fires no event.
		int oldSeverity = getPropTreeErrorSeverity(false);
		PropError oldErrors;
		PropError newErrors;
		synchronized (this) {
			oldErrors = this.propError;
			if (oldErrors == null) {
				this.propError = new PropError(errorItem);
			} else {
				if (!this.propError.addItem(errorItem)) return false;
			}
			newErrors = this.propError;
		}
		onEvent(new PropErrorAttrEvent(this, newErrors, oldErrors, errorItem.getID(), errorItem, getPropTreeErrorSeverity(false), oldSeverity));
		return true;
	}

	/**
	 * Returns a IPropErrorItem for this property.
	 * @param errObjID Error object id.
	 * @return IPropErrorItem or null
	 */
	@Override
	public synchronized IPropErrorItem getPropError(String errObjID) {
		return this.propError != null ? this.propError.get(errObjID) : null;
	}
	
	/**
	 * Removes an error item from this property.
	 * @param errObjID Error object id.
	 * @return True/false if succesfully removed
	 */
	@Override
	public final boolean removePropError(String errObjID) {
		int oldSeverity = getPropTreeErrorSeverity(false);
		PropError oldErrors;
		PropError newErrors;
		synchronized (this) {
			// Old and new refer to the same object unless the last item was removed. In that case
			// the errors are dropped and new is null.
			if (this.propError == null || !this.propError.removeItem(errObjID)) return false;
			oldErrors = this.propError;
			newErrors = this.propError;
			if (this.propError.isEmpty()) {
				this.propError = null;
				newErrors = null;
			}
		}
		onEvent(new PropErrorAttrEvent(this, newErrors, oldErrors, errObjID != null ? errObjID : "", null, getPropTreeErrorSeverity(false), oldSeverity));
		return true;
	}
	
	/**
	 * Return PropErrors.
	 * @return PropErrors
	 */
	@Override
	public final PropError getPropError() {
		return this.propError;
	}

	@Override
	public boolean setPropError(PropError propError) {
		// An empty error set is treated as null on both sides. The stored value is a clone of the
		// argument, so the caller keeps no link to it. An equal value fires no event.
		PropError oldErrors = this.propError;
		if (oldErrors != null && oldErrors.isEmpty()) {
			oldErrors = null;
		}
		if (propError != null && propError.isEmpty()) {
			propError = null;
		}
		synchronized (this) {
			if (oldErrors == this.propError) {
				if (propError != null ? propError.equals(oldErrors) : oldErrors == null) {
					return false;
				}
			}
		}
		if (propError != null) {
			propError = propError.clone();
		}
		int oldSeverity = getPropTreeErrorSeverity(false);
		synchronized (this) {
			this.propError = propError;
			propError = this.propError;
		}
		onEvent(new PropErrorAttrEvent(this, propError, oldErrors, null, null, getPropTreeErrorSeverity(false), oldSeverity));
		return true;
	}

	
	/**
	 * Returns true/false if errors are present on this property.
	 * @return Returns true if errors present.
	 */
	@Override
	public final boolean hasPropError() {
		return propError != null;
	}
		
	/**
	 * Returns the error severity of this property.
	 * 
	 * @return the severity of the errors, or -1 if there are none
	 */
	@Override
	public final int getPropErrorSeverity() {
		return propError != null ? propError.getSeverity() : -1;
	}
	
	/**
	 * Check if this property or a child property in the subtree has errors.
	 * <p>
	 * @return true if errors are found
	 */
	@Override
	public final boolean hasPropTreeError(boolean includeExtendedProps) {
		// Despite the parameter name, true skips extended properties together with their whole
		// subtree.
		if (includeExtendedProps && isPropExtended()) return false; // Don't check extended property or its children
		if (hasPropError()) return true;
		if (this instanceof PropCnr) {
			GProp<?>[] props = (GProp<?>[])((PropCnr)this).getPropValue();
			for (GProp<?> p: props) {
				if (p.hasPropTreeError(includeExtendedProps)) return true;
			}
		}
		return false;
	}

	/**
	 * Check error severity of property or child property in subtree
	 * <p>
	 * @return -1 = no errors, otherwise the highest severity found (2 = errors)
	 */
	@Override
	public final int getPropTreeErrorSeverity(boolean includeExtendedProps) {
		if (includeExtendedProps && isPropExtended()) return -1;

		// Return if errors now
		int severity = getPropErrorSeverity();
		// A severity of 2 or more ends the search early. Among children, the loop stops only once
		// exactly 2 is reached.
		if (severity >= 2) return severity;
		
		if (this instanceof PropCnr) {
			GProp<?>[] props = (GProp<?>[])((PropCnr)this).getPropValue();
			for (GProp<?> p: props) {
				int s = p.getPropTreeErrorSeverity(includeExtendedProps);
				if (s > severity) {
					severity = s;
					if (severity == 2) break;
				}
			}
		}
		return severity;
	}

	/**
	 * Collects this property and the properties of its subtree that have errors.
	 */
	@Override
	public final void getErroredProps(ArrayList<GProp<?>> erroredProps, boolean includeExtendedProps) {
		if (includeExtendedProps && isPropExtended()) return; // Don't check extended property or its children
		if (hasPropError()) {
			erroredProps.add(this);
		}
		if (this instanceof PropCnr) {
			GProp<?>[] props = (GProp<?>[])((PropCnr)this).getPropValue();
			for (GProp<?> p: props) {
				p.getErroredProps(erroredProps, includeExtendedProps);
			}
		}
	}
	
	@Override
	public final void getErroredPropItems(ArrayList<PropErrorItemOrigin> errorItemOrigins, boolean includeExtendedProps) {
		if (includeExtendedProps && isPropExtended()) return;
		PropError propError = getPropError();
		if (propError != null) {
			for (IPropErrorItem item: propError.getAll()) {
				errorItemOrigins.add(new PropErrorItemOrigin(this, item));
			}
		}
		if (this instanceof PropCnr) {
			GProp<?>[] props = (GProp<?>[])((PropCnr)this).getPropValue();
			for (GProp<?> p: props) {
				p.getErroredPropItems(errorItemOrigins, includeExtendedProps);
			}
		}
	}
	
	//
	//-- Create required property
	//
	
	protected boolean setCreateRequiredProp() {
		// Returns false when the flag was already set.
		synchronized (this) {
			if ((flags & 0x40000000) != 0) return false;
			flags |= 0x40000000;
		}
		return true;
	}

	@Override
	public final boolean isPropCreateRequired() {
		return  (flags & 0x40000000) != 0;
	}
	
	final synchronized void clearCreateRequired() {
		this.flags &= ~0x40000000;
	}

	/**
	 * Change the privateChangeEvent state of the given property.
	 * @param state true to make the change event private
	 */
	@Override
	public final boolean setPrivateChangeEventProp(boolean state) {
		boolean oldState;
		synchronized (this) {
			oldState = (flags & 4) != 0;
			if (state == oldState) return false;
			if (state) {
				flags |= 4;
			} else {
				flags &= ~4;
			}
		}
		onEvent(new PropAttrEvent(this, 4, state ? Boolean.TRUE : Boolean.FALSE, oldState ? Boolean.TRUE : Boolean.FALSE, false));
		return true;
	}
	
	/**
	 * Return the privateChangeEvent state of the property.
	 */
	@Override
	public final boolean hasPrivateChangeEventProp() {
		return  (flags & 4) != 0;
	}
	@Override
	public Object setConstraints(String constraints, Element userData) throws PropException {
		return null;
	}

	@Override
	public void setConstraints(Object cc, String constraints, Element userData) throws PropException {
	}

	@Override
	public String getConstraints() {
		return null;
	}

	@Override
	public final boolean setPropValue(Object newValue) throws PropException {
		return setValue(newValue, null, null);
	}

	@Override
	public final boolean setPropValue(Object newValue, IGProp<?> src) throws PropException {
		return setValue(newValue, src, null);
	}
	
	protected boolean isPropValueTreeLockNeeded() {
		return false;
	}
	
	/**
	 * Sets the value through a property manager; the change event is queued in the manager.
	 * @param newValue The new value
	 * @param propMgr The property manager
	 * @return true if the value was changed
	 * @throws PropException If the value cannot be set
	 */
	protected final boolean setPropValue(Object newValue, PropMgr propMgr) throws PropException {
		return setValue(newValue, null, propMgr);
	}

	/**
	 * Central value setter. When a property manager is given, the read-only check is skipped and
	 * the change event is queued in the manager instead of being fired. The tree lock, when
	 * needed, is always taken before this property's own lock. The parent is marked changed after
	 * both locks are released.
	 */
	private boolean setValue(Object newValue, IGProp<?> src, PropMgr propMgr) throws PropException {
		if (propMgr == null) {
			throwIfReadOnly();
		}
		Object oldValue;
		synchronized (this.isPropValueTreeLockNeeded() ? getTreeLock() : this) {
			synchronized (this) {
				if (newValue == null) {
					if (!isPropNullable()) throw new PropException(this, "Property is not nullable");
					if (this.value == null) return false;
					oldValue = this.value;
					this.value = null;
				} else {
					try {
						newValue = toNativeValue(newValue);
					} catch (Throwable t) {
						String v;
						try {
							v = newValue.toString();
						} catch (Throwable tt) {
							v = "<n/a>";
						}
						throw new PropException(this, "setPropertyValue(" + v + ")", t);
					}
					oldValue = this.value;
					final int rc;
					// Return codes: -1 compares and validates before assigning, 0 refuses with no
					// event, 1 assigns without validation, and 2 keeps the stored value but still
					// reports a change using that value. Any other code throws.
					switch (rc = modifyPropValue(oldValue, newValue, propMgr)) {
					case -1:
						// Setting an equal value returns false and fires no event. When there is
						// no old value, the new value is always validated.
						if (oldValue != null && (newValue == oldValue || newValue.equals(oldValue))) return false;
						// Validate new propery value (the client side also sets the read-only properties of the server)
						if (propMgr != null && propMgr.isClient()) {
							validatePropType(newValue);
							validatePropValue(newValue);
						} else {
							validateProp(newValue);
						}
						this.value = newValue;
						break;
					case 0:
						return false;
					case 1:
						this.value = newValue;
						break;
					case 2:
						newValue = this.value;
						break;
					default:
						String v;
						try {
							v = newValue.toString();
						} catch (Throwable t) {
							v = "<n/a>";
						}
						throw new PropException(this, "setPropertyValue(" + v + "): Invalid return code from \"modifyPropValue(old,new,propMgr)\", rc = " + rc);
					}
				}
			}
			// Only a direct set marks this property changed. With a manager, the changed flag is
			// left alone, but ancestors are still marked below.
			if (propMgr == null) {
				this.changed = true;
			}
			onPropInvalidateCache();
			onPropValueSet(oldValue);
		}
		PropCnr parent = this.parent; // Do not synchronize on client code
		if (parent != null) {
			parent.setChanged();
		}
		if (propMgr != null) {
			// A property still awaiting creation queues no value event.
			if (!isPropCreateRequired()) {
				propMgr.queueEvent(new PropValueEvent(this, newValue, oldValue, src, propMgr));
			}
		} else {
			onEvent(new PropValueEvent(this, newValue, oldValue, src));
		}
		return true;
	}
	
	protected void onPropValueSet(Object oldValue) {
		// Override to be notified after the value has been set
	}
	
	/**
	 * Check if property value can be assigned.
	 * <p>
	 * Override to modify this property's value before assignment
	 * @param oldValue Old property value.
	 * @param newValue New property value to be set.
	 * @param propMgr PropMgr if property manager instance is available.
	 * @return Return -1 for normal processing, 0 to disallow modification, 1 to assign the new value without validation, or 2 to keep the current value
	 * @throws PropException If the modification fails
	 */
	protected int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr) throws PropException {
		return -1;
	}
	
	/**
	 * Sets the value without validation or events.
	 * @param newValue
	 */
	protected final void setPropValueIncognito(Object newValue) {
		// No lock, no conversion, no changed flag and no event.
		if (newValue == null && !isPropNullable()) throw new NullPointerException("newValue=null");
		this.value = newValue;
	}
	
	@Override
	public final void validateProp(Object newValue) throws PropException {
		if (newValue == null && !isPropNullable()) throw new PropTypeException(this, "newValue=null");
		throwIfReadOnly();
		validatePropType(newValue);
		validatePropValue(newValue);
	}
	
	@Override
	public abstract void validatePropType(Object newValue) throws PropTypeException;
	
	@Override
	public void validatePropValue(Object newValue) throws PropException {
		// Throw an exception to prevent illegal values from being set.
	}
	
	public final Object getPropValueObject() {
		return this.value;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final VALUE getPropValue() {
		return (VALUE)this.value;
	}
	
	/**
	 * Return property value as requested type.
	 * <p/>
	 * Supported types as returned by getValueClasses().
	 * @param requestedType The requested type
	 */
	@Override
	public final Object getPropValue(Class<?> requestedType) throws IllegalArgumentException, Exception {
		// The first declared class assignable to the request wins. Index 0 returns the native
		// value unchanged. Example: with classes [Integer, String], requesting Object returns the
		// native value.
		int index = 0;
		Object value = getPropValue();
		for (Class<?> clazz: getValueClasses()) {
			if (requestedType.isAssignableFrom(clazz)) {
				return index == 0 ? value : getPropValue0(value, index);
			}
			index++;
		}
		throw new IllegalArgumentException("requestedType class is not supported");
	}
	
	/**
	 * @param value Native value
	 * @param index Index of the requested class in getValueClasses() (greater than 0)
	 * @return The converted value
	 */
	protected abstract Object getPropValue0(Object value, int index) throws Exception;
	
	/**
	 * Add a listener on this property.
	 */
	@Override
    public final void addPropListener(EventListener listener) {
		this.listeners = EventMulticaster.add(this.listeners, listener);
	}
	
    /**
	 * Remove a listener on this property.
	 */
	@Override
    public final void removePropListener(EventListener listener) {
		this.listeners = EventMulticaster.remove(this.listeners, listener);
	}
	
	@Override
	public void onEventSelf(GEvent event) {
	}
	
	@Override
	public void onRemoteEvent(RemoteEvent event) {
	}
	
	@Override
	public final void onEvent(final GEvent event) {
		// Operations run in the order the event lists them. pathPos counts every operation,
		// including ones the event declines to process, so it stays aligned with that list.
		// Cancellation is checked before each operation and before each child. Post-processors
		// still run after a cancellation, and each failure is logged separately.
		event.setInitialProperty(this);
		final boolean isRemote = event.getEventID() == 99 && event.isRemoteInduced() && event.getSource() == this;
		int pathPos = 0;
		OP_LOOP: for (GEvent.Operation operation: event.getOperations()) {
			if (event.isCancelled()) break;
			if (event.isEventProcessed(this, operation, pathPos)) {
				switch (operation) {
				case INITIALIZED: {
					warning("onEvent INITIALIZED " + event);
					break;
				}
				case SELF:
					try {
						// The SELF step is replaced by onRemoteEvent only for a remote-induced
						// event with id 99 whose source is this property. It also requires that no
						// property on the parent chain is an IProxyProp.
						if (isRemote && !isProxied()) {
							onRemoteEvent((RemoteEvent)event);
							break;
						}
					} catch (Throwable t) {
						ILog.SEVERE(getClass(), "Failed execution of onRemoteEvent()", event, t);
						break;
					}
					event.sendSelf(this, operation, pathPos);
					break;
				case LISTENERS:
					final EventListener myListeners = this.listeners;
					if (myListeners != null) {
						event.send(this, myListeners);
					}
					break;
				case PARENT:
					PropCnr myParent = this.parent;
					if (myParent != null) {
						event.send(this, myParent, operation, pathPos);
					}
					break;
				case CHILDREN:
					if (this instanceof PropCnr) {
						for (GProp<?> child: (GProp<?>[])((PropCnr)this).getPropValue()) {
							if (event.isCancelled()) break OP_LOOP;
							event.send(this, child, operation, pathPos);
						}
					}
					break;
				default:
					break;
				}
			}
			pathPos++;
		}
		final EventListener[] postProcessors = event.getPostProcessors(this);
		if (postProcessors != null) {
			for (EventListener pp: postProcessors) {
				try {
					pp.onEvent(event);
				} catch (Throwable t) {
					severe("Failed post-processor call, onEvent " + event, t);
				}
			}
		}
	}

	//
	//-- Serialization
	//
	protected void onReferenceEvent(ResolveReferencesEvent ev) {
		// Override to resolve references in prop
	}

	private void readFrom(PropMgr pm, ReadTransaction t) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PropException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException {
		this.propAtom = pm.readAtom(t);
	    // The flags word is replaced wholesale by the transferred byte. Create required is forced
	    // on while the value is read and cleared at the end, so initializeValue runs with it set.
	    this.flags = t.readByte() | 0x40000000;
		boolean isSelfUndefined = (this.flags & 0x10) != 0;
		// Bit 0x10 only travels on the wire. It is removed at once so it never stays in the live
		// flags.
		this.flags &= ~0x10;
		// A DOMElement ignores the undefined marker and always reads its value.
		if (this instanceof DOMElement) {
			isSelfUndefined = false;
		}
		boolean fireEvent = false;
		Object oldValue = null;
		// When the source sent no value, any local value is dropped and reported through the
		// manager's queue. When there was nothing locally, no event is queued.
		if (isSelfUndefined && this.value != null) {
			// Value is undefined at the source: drop the current value and report it
			fireEvent = true;
			oldValue = this.value;
			this.value = null;
		} else if (!isSelfUndefined) {
			initializeValue(pm, t);
		}
		this.flags &= ~0x40000000;
		if (fireEvent) {
			pm.queueEvent(new PropValueEvent(this, null, oldValue, pm));
		}
    }
    
	final void writeTo(PropMgr pm, SendTransaction t) {
    	final Object value;
    	final int flags;
		synchronized (this) {
	    	value = this.value;
	    	flags = this.flags;
			this.changed = false;
		}
		int propFlags = flags;
    	// A null value is sent as flag 0x10 with the value omitted, so the reader clears its value
    	// rather than reading one. Only the local copy gets the bit; this.flags is unchanged.
    	if (value == null) {
			if ((propFlags & 8) == 0) {
				severe("Property " + this + " has null in appendProp(Transaction) but property is not nullable: accepting it anyway");
			}
			propFlags |= 0x10;
    	}
    	// The value is appended only when appendPropType says the receiver needs it initialized.
    	final boolean initRequired = pm.appendPropType(t, this);
    	pm.appendAtom(t, propAtom);
		t.appendByte(propFlags);
		if (initRequired) {
	    	appendPropValue(pm, t, value);
		}
    }
    
    /**
     * Instance factory for raw property types.
     * @param pm PropMgr used to deserialize property tree
     * @param t ReadTransaction inside which the property is read
     * @param requiredPropClass The property class to instantiate
     * @return the deserialized property
     */
	static final GProp<?> readProp(PropMgr pm, ReadTransaction t, final Class<? extends GProp<?>> requiredPropClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PropException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
    	// The changed flag is cleared before reading so a freshly read property does not start out
    	// changed. Unexpected throwables are logged before being rethrown.
    	final GProp<?> prop = requiredPropClass.getDeclaredConstructor().newInstance();
    	prop.changed = false;
    	try {
    		prop.readFrom(pm, t);
			return prop;
    	} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | PropException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
    		throw ex;
    	} catch (Throwable ex) {
    		ILog.SEVERE(requiredPropClass, "Failed initialing property", ex);
    		throw ex;
    	}
    }

    /**
     * A created property is not awaiting creation, unlike one made by a constructor.
     */
    static final GProp<?> createProp(boolean clientCreated, String name, Class<GProp<?>> clazz) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
    	final GProp<?> prop = clazz.getDeclaredConstructor().newInstance();
    	prop.setPropAtom(Atom.get(name));
    	if (clientCreated) prop.flags |= 0x80000000;
    	prop.flags &= ~0x40000000;
		prop.changed = false;
    	return prop;
    }

    final void writeValue(PropMgr pm, SendTransaction t) {
		// Containers keep their changed flag here because it also reflects their children.
		if (!(this instanceof PropCnr)) { // If not container class - unset the changed flag
			synchronized (this) {
				this.changed = false;
			}
		}
		final VALUE value = getPropValue();
    	appendPropValue(pm, t, value);
		synchronized (this) {
			// Create required is cleared only after the value has been appended.
			this.flags &= ~0x40000000;
		}
    }
    
	protected abstract void appendPropValue(PropMgr pm, SendTransaction t, Object value);
	
	/**
	 * Read the property value from a transaction.
	 * 
	 * @param pm PropMgr used to deserialize property tree
	 * @param t ReadTransaction inside which the value is read
	 */
	protected abstract boolean initializeValue(PropMgr pm, ReadTransaction t) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PropException, NoSuchMethodException, InvocationTargetException, IllegalArgumentException;

	//
	//-- XML Module Document read
	//
	
	/**
	 * Initialize property flags from Element.
	 * <p>
	 * Override {@link #initializeProp(Element)} and not this method!
	 * @param elem
	 * @throws PropException
	 */
	@Override
	public final void initializeGProp(Element elem) throws PropException {
		// Nullable is set before initializeProp so a null value is accepted. Read-only is applied
		// last so the value set inside initializeProp passes throwIfReadOnly.
		setPropNullable(BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_NULLABLE), false));
		setPropForEditor(BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_EDITOR_PROP), false));
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ("propError".equals(child.getNodeName()) && child instanceof Element) {
				try {
					propError = new PropError((Element)child);
				} catch (Throwable t) {
					throw new PropException(this, "Property element creation failed", t);
				}
				break;
			}
		}
		initializeProp(elem);
		// A property private at creation stays private whatever the attribute says.
		if (!isPropPrivateAtCreation()) {
			setPropPrivate(BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_PRIVATE), false));
		}
		// The attribute is inverted. Its absence counts as true, and only "privateChange" set to
		// false turns the flag on. This matches the writer below, which emits "false".
		setPrivateChangeEventProp(!BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_PRIVATE_CHANGE_EVENT), true));
		setPropExtendsPrivate(BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_EXTENDS_PRIVATE), false));
		setPropExtendsFinal(BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_EXTENDS_FINAL), false));
		// The errored name is assigned directly, with no change event.
		erroredName = GProp.getAttribute(elem, PROP_ATTR_STRING_ERRORED_NAME);
		if (this instanceof PropCnr) {
			String extendsClassName = getAttribute(elem, PROP_ATTR_STRING_EXTENDS);
			if (extendsClassName != null && !extendsClassName.isEmpty()) {
				HashSet<Atom> extendsOverride = new HashSet<Atom>();
				for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element && "extendsOverride".equals(child.getNodeName())) {
						try {
							extendsOverride.add(Atom.get(((Element)child).getAttribute("name")));
						} catch (IllegalArgumentException ex) {
							throw new PropException(this, "XML element 'extendsOverride' contains invalid property name", ex);
						}
					}
				}
				((PropCnr)this).setExtendsState(extendsClassName, extendsOverride);
			}
		}
		setPropReadOnly(BoolProp.getBool(this, elem.getAttribute(PROP_ATTR_STRING_READ_ONLY), false));
	}

	/**
	 * Returns null when the attribute is absent. DOM's Element.getAttribute returns an empty
	 * string in that case, so the two cannot be told apart there.
	 */
	public static String getAttribute(Element element, String attributeName) {
		Node attr = element.getAttributeNode(attributeName);
		return attr == null ? null : attr.getNodeValue();
	}

	/**
	 * Initialize property value from the "value" attribute of the XML element (module plug-in source file).
	 * <p>
	 * A missing attribute makes the property nullable and sets it to null.
	 * @param elem The deserialized Element
	 * @throws PropException 
	 */
	protected void initializeProp(Element elem) throws PropException {
		// A missing "value" attribute makes the property nullable directly, without an attribute
		// event, and then sets null.
		final String propVal = getAttribute(elem, "value");
		final Object value;
		if (propVal == null) {
			this.flags |= 8;
			value = null;
		} else {
			value = fromElementString(propVal);
		}
		setPropValue(value);
	}
	
	@Override
	public Object fromElementString(String valueString) throws PropException {
		return valueString;
	}
	
	protected final Object convertPropError(String elementValue, Exception caught) throws PropException {
		throw new PropException(this, "convertProperty error \"" + elementValue + "\": " + caught);
	}
	
	@Override
	public void onPropTreeInitialized() throws IOException, PropException {
		// Override to be notified when the property tree has been initialized
	}
		
	/**
	 * Tells if this property should be serialized to XML.
	 * @param space Object space
	 * @return true unless the property is volatile
	 */
	protected boolean shouldSerializeToXML(int space) {
		return !isPropVolatile();
	}
	
	/**
	 * Serialize property to xml element structure (XML plug-in resource).
	 * <p>
	 * The value is written by initializeElement(Element) when it is not null.
	 * @param elem The target Element
	 */
	@Override
	public final void initializeGElement(Element elem) {
		if (isPropReadOnly()) {
			elem.setAttribute(PROP_ATTR_STRING_READ_ONLY, "true");
		}
		if (isPropPrivate()) {
			elem.setAttribute(PROP_ATTR_STRING_PRIVATE, "true");
		}
		if (isPropNullable()) {
			elem.setAttribute(PROP_ATTR_STRING_NULLABLE, "true");
		}
		if (isPropForEditor()) {
			elem.setAttribute(PROP_ATTR_STRING_EDITOR_PROP, "true");
		}
		if (hasPrivateChangeEventProp()) {
			// Written as "false" to mirror the inverted reading in initializeGProp.
			elem.setAttribute(PROP_ATTR_STRING_PRIVATE_CHANGE_EVENT, "false");
		}
		if (this.erroredName != null) {
			elem.setAttribute(PROP_ATTR_STRING_ERRORED_NAME, this.erroredName);
		}
		if (isPropExtendsPrivate()) {
			elem.setAttribute(PROP_ATTR_STRING_EXTENDS_PRIVATE, "true");
		}
		if (isPropExtendsFinal()) {
			elem.setAttribute(PROP_ATTR_STRING_EXTENDS_FINAL, "true");
		}
		PropError propError = this.propError;
		if (propError != null) {
			Element chld = elem.getOwnerDocument().createElement("propError");
			propError.appendTo(chld);
			elem.appendChild(chld);
		}
		if (this instanceof PropCnr) {
			final PropCnr propCnr = (PropCnr)this;
			String extendsClassName = propCnr.getExtendsName();
			if (extendsClassName != null) {
				elem.setAttribute(PROP_ATTR_STRING_EXTENDS, extendsClassName);
				Atom[] override = propCnr.getExtendsOverride();
				if (override != null) {
					for (Atom atom: override) {
						Element e = elem.getOwnerDocument().createElement("extendsOverride");
						e.setAttribute("name", atom.getAtomName());
						elem.appendChild(e);
					}
				}
			}
		}
		// Volatile and create-required state are not written. A null value removes any stale
		// "value" attribute.
		if (value == null) {
			elem.removeAttribute("value");
		} else {
			initializeElement(elem);
		}
	}

	/**
	 * Write the property value to the target Element (Module plug-in resource).
	 * @param elem The target Element
	 */
	protected void initializeElement(Element elem) {
		// Override if GProp type
		if (this.value != null) {
			elem.setAttribute("value", toElementString(this.value));
		}
	}
	
	@Override
	public String toElementString(Object value) {
		// Override if GProp type
		return value == null ? null : value.toString();
	}
	
	@Override
	public final Object toNativeValue(Object value) throws NullPointerException, Exception {
		// The first matching class decides. Index 0 returns the value unchanged, and -1 tells the
		// converter that no class matched.
		if (value == null) throw new NullPointerException("value = null");
		int index = 0;
		for (Class<?> clazz: getValueClasses()) {
			if (clazz.isInstance(value)) {
				return index == 0 ? value : toNativeValue0(value, index);
			}
			index++;
		}
		return toNativeValue0(value, -1);
	}
	
	/**
	 * @param value The value to convert - always not null!
	 * @param index Index of the matching value class, or -1 if none matched
	 * @return The converted value
	 * @throws Exception Throw in case of failure
	 */
	protected abstract Object toNativeValue0(Object value, int index) throws Exception;

	/**
	 * Without existing errors, a new PropError is built and stored through setPropError, which
	 * stores a clone of it. Existing errors are updated in place. The resulting event then carries
	 * the same object as old and new, unless the errors became empty and are cleared.
	 */
	void verifyErrors(final PropVerification verification) {
		final PropVerificationError[] verificationErrors = verification.getErrors(this);
		PropError propError = this.propError;
		if (propError == null) {
			if (verificationErrors.length == 0) return;
			synchronized (this) {
				for (PropVerificationError verificationError: verificationErrors) {
					if (propError == null) {
						propError = new PropError(verificationError.getPropErrorItem());
					} else {
						propError.addItem(verificationError.getPropErrorItem());
					}
				}
			}
			setPropError(propError);
		} else {
			final int oldSeverity = getPropTreeErrorSeverity(false);
			if (propError.assign(verificationErrors)) {
				if (propError.isEmpty()) {
					setPropError(null);
				} else {
					onEvent(new PropErrorAttrEvent(this, propError, propError, null, null, getPropTreeErrorSeverity(false), oldSeverity));
				}
			}
		}
	}
	
	@Override
	public VSReference getVSReference(Atom name) {
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getVSReference(name) : null;
	}
	
	@Override
	public PropCnr getPropBaseReference() {
		PropCnr parent = this.parent; // Do not synchronize on client code
		return parent != null ? parent.getPropBaseReference() : null;
	}
	
	@Override
	public final boolean hasCircularReferencesError() {
		PropError propError = this.propError;
		return (propError != null && propError.hasCircularReferencesError());
	}

	@Override
	public boolean verify(PropVerification verification) {
		// A referencing container checks all its referencing props. A referencing prop already
		// covered by its container returns early so the same error is not reported twice. Error
		// ids are numbered only over failures, giving "refErr.1", "refErr.2", and so on.
		if (disposed) return false;
		if (this instanceof IReferencingPropCnr) {
			final IReferencingPropCnr rpc = (IReferencingPropCnr)this;
			if (rpc.usesMultipleReferencing()) {
				final IReferencingGProp[] rps = rpc.getReferencingProps();
				if (rps != null) {
					int index = 0;
					final IPropReference.IRefType refType = rpc.getReferenceType();
					for (IReferencingGProp rp: rps) {
						final References.Result rr = References.checkReference(refType, this, rp);
						if (rr != null) {
							index++;
							verification.add(new PropVerificationError("refErr." + index, PropVerificationError.Severity.ERROR, refType.getFallback(), (GProp<?>)rp, rr.getEnglishMessage()));						
						}
					}
				}
			} else {
				final IPropReference.IRefType refType = rpc.getReferenceType();
				final IReferencingGProp rp = rpc.getReferencingProp();
				if (rp != null) {
					final References.Result rr = References.checkReference(rpc.getReferenceType(), this, rp);
					if (rr != null) {
						verification.add(new PropVerificationError("refErr", PropVerificationError.Severity.ERROR, refType.getFallback(), (GProp<?>)rp, rr.getEnglishMessage()));						
					}
				}
			}
		} else if (this instanceof IReferencingGProp) {
			final PropCnr parent = this.getParent();
			if (parent instanceof IReferencingPropCnr) {
				final IReferencingPropCnr rpc = (IReferencingPropCnr)parent;
				if (rpc.usesMultipleReferencing()) {
					final IReferencingGProp[] rps = rpc.getReferencingProps();
					if (rps != null) {
						for (IReferencingGProp rp: rps) {
							if (this == rp) return true;
						}
					}
				} else {
					if (this == rpc.getReferencingProp()) return true;
				}
			}
			final IReferencingGProp iref = (IReferencingGProp)this;
			final IPropReference.IRefType refType = iref.getReferenceType();
			final References.Result rr = References.checkReference(refType, this, iref);
			if (rr != null) {
				verification.add(new PropVerificationError("refErr", PropVerificationError.Severity.ERROR, refType.getFallback(), this, rr.getEnglishMessage()));						
			}
		}
		return true;
	}

	//
	//-- Start: Extends
	//
	public final void setPropExtended(boolean extended) {
		// No lock and no event, unlike the other flag setters.
		if (extended) {
			flags |= 0x20000000;
		} else {
			flags &= ~0x20000000;
		}
	}

	@Override
	public final boolean isPropExtended() {
		return (flags & 0x20000000) != 0;
	}

	@Override
	public final boolean setPropExtendsPrivate(boolean extendsPrivate) {
		boolean oldState;
		synchronized (this) {
			oldState = (flags & 0x10000000) != 0;
			if (extendsPrivate == oldState) return false;
			if (extendsPrivate) {
				flags |= 0x10000000;
			} else {
				flags &= ~0x10000000;
			}
		}
		onEvent(new PropAttrEvent(this, 8, extendsPrivate ? Boolean.TRUE : Boolean.FALSE, oldState ? Boolean.TRUE : Boolean.FALSE, false));
		return true;
	}

	@Override
	public final boolean isPropExtendsPrivate() {
		return (flags & 0x10000000) != 0;
	}

	@Override
	public final boolean isPropExtendsPrivateInRoot() {
		return isPropExtendsPrivateInRoot(null);
	}

	@Override
	public final boolean isPropExtendsPrivateInRoot(IPropCnr extendsRoot) {
		// Walks up until a property with extends-private is found. It gives up at a root, file or
		// folder, at the given extendsRoot, or at any extends root container.
		GProp<?> p = this;
		while ((p.flags & 0x10000000) == 0) {
			PropCnr parent = p.parent;
			if (parent == null || parent.isPropRoot() || parent.isPropFile() || parent.isPropFolder()) return false;
			if (extendsRoot != null && parent == extendsRoot) return false;
			if (parent.isExtendsRoot()) return false;
			p = parent;
		} 
		return true;
	}
	
	@Override
	public final boolean setPropExtendsFinal(boolean state) {
		boolean oldState;
		synchronized (this) {
			oldState = (flags & 0x8000000) != 0;
			if (state == oldState) return false;
			if (state) {
				flags |= 0x8000000;
			} else {
				flags &= ~0x8000000;
			}
		}
		onEvent(new PropAttrEvent(this, 9, state ? Boolean.TRUE : Boolean.FALSE, oldState ? Boolean.TRUE : Boolean.FALSE, false));
		return true;
	}
	
	@Override
	public final boolean isPropExtendsFinal() {
		return (flags & 0x8000000) != 0;
	}

	@Override
	public PropCnr getExtendsRootContainer() {
		PropCnr parent = this instanceof PropCnr ? (PropCnr)this : this.parent;
		while (parent != null) {
			if (parent.isPropFile() || parent.isPropFolder() || parent.isPropRoot()) break;
			if (parent.isExtendsRoot()) return parent;
			parent = parent.getParent();
		}
		return null;
	}
	
	@Override
	public synchronized int getPropExtendsFlags() {
		final PropCnr parent = this.parent;
		int flags = 0;
		if (isPropExtended()) {
			flags |= 1;
		}
		if (isPropExtendsPrivate()) {
			flags |= 2;
		}
		if (isPropExtendsFinal()) {
			flags |= 4;
		}
		if ((flags & 1) == 0 && parent != null) {
			PropCnr extendsRootParent = getExtendsRootContainer();
			if (extendsRootParent != null) {
				final PropCnr parentExtendsContainer = extendsRootParent.getExtendsContainer();
				if (parentExtendsContainer != null) {
					final GProp<?> extProp = parentExtendsContainer.getPropFromPath(getRelativePropName(extendsRootParent));
					if (extProp != null && !extProp.isPropExtendsPrivate()) {
						flags |= 8;
						if (extProp.isPropExtendsFinal()) {
							flags |= 0x10;
						}
					}
				}
			}
			if (this instanceof PropCnr && ((PropCnr)this).getExtendsName() != null) {
				flags |= 0x1000;
				if (((PropCnr)this).getExtendsContainer() != null) {
					flags |= 0x2000;
				}
			}
		}
		return flags;
	}	

	//
	//-- End: Extends
	//
	
	//
	//-- Property stringification
	//
	protected String paramString() {
		return paramString(true);
	}
	
	protected String paramString(boolean addLineFeeds) {
	    // Name lookups are guarded so toString never fails on a broken tree.
	    final StringBuilder sb = new StringBuilder(propAtom == null ? "Atom[/null/]" : propAtom.toString());
	    try {
	    	String reference = getReferencePropName();
			sb.append(",reference=\"").append(reference).append('"');
	    } catch (Throwable t) {
	    	sb.append(",reference=\"*FAILED*\"");
	    }
	    try {
			String path = getFullPropNameDebug();
			sb.append(",path=\"").append(path).append('"');
	    } catch (Throwable t) {
	    	sb.append(",path=\"*FAILED*\"");
	    }
		if (this.listeners != null) {
			sb.append(",hasEventListener(s)");
		}
		if (this.disposed) sb.append(",disposed");
		if (isPropExtended()) sb.append(",extended");
		if (isPropExtendsPrivate()) sb.append(",extendsPrivate");
		if (isPropExtendsFinal()) sb.append(",extendsFinal");
		if (isPropClientCreated()) sb.append(",client");
		if (isPropPrivate()) sb.append(",private");
		if (isPropReadOnly()) sb.append(",readOnly");
		if (isPropNullable()) sb.append(",nullable");
		if (isPropCreateRequired()) sb.append(",createRequired");
		if ((this.changed)) sb.append(",hasChanged");
		if (hasPrivateChangeEventProp()) sb.append(",privateChange");
		if (isPropVirtualized()) sb.append(",virtualized");
		if (isPropForEditor()) sb.append(",forEditor");
		if (isPropUSER(PROP_USER_1)) sb.append(",user1");
		if (isPropUSER(PROP_USER_2)) sb.append(",user2");
		if (propError != null) sb.append(",error=[").append(propError).append(']');
		sb.append(",value=").append(paramValue(value));
		return sb.toString();
	}
	
	protected String paramValue(Object paramValue) {
		if (paramValue instanceof GProp<?>[]) {
			return "[GProp[" + ((GProp<?>[])paramValue).length + "]]";			
		}
		return paramValue != null ? paramValue.toString() : "<null>";
	}

	public static String toString(IGProp<?> prop) {
		return prop != null ? ((GProp<?>)prop).toDescriptiveString(false) : "<GProp=null>";
	}

	/**
	 * Return a description string.
	 */
	@Override
	public String toString() {
		return toDescriptiveString(true);
	}
	
    String toDescriptiveString(boolean addLineFeeds) {
		return getClass().getCanonicalName() + '@' + Integer.toHexString(hashCode()) + '[' + paramString(addLineFeeds) + ']';
	}
	
	//
	//-- IProp equality comparisons
	//
	
	@Override
	public final boolean equals(Object obj) {
		// Default option 0x10 makes private properties compare by content too.
		return equalsObj(obj, 16) == null;
	}
	
	/**
	 * Test equality with another property.
	 * @param obj The property to test another property for.
	 * @param equalsOpt Comparison options
	 * @return true if equal
	 */
	@Override
	public final boolean equals(Object obj, int equalsOpt) {
		return equalsObj(obj, equalsOpt) == null;
	}

	/**
	 * Return other object that is not equal to this
	 * @param obj The property to test another property for.
	 * @return null if equals else the unequal farthest object in the property tree struct
	 */

	public final Object equalsObj(Object obj, int equalsOpt) {
		// Returns null when equal, otherwise the first differing object. For a differing name,
		// that object is the name atom. Without option 0x10, two private properties count as equal
		// without comparing further. Option 4 does the same for two properties with identical
		// volatile/editor bits. Option 2 ignores errors.
		if (obj == this) return null;
		if (obj == null || !getClass().equals(obj.getClass())) return this;
		final GProp<?> o = (GProp<?>)obj;
		if ((equalsOpt & 0x10) == 0 && (flags & 1) != 0 && (flags & 1) == (o.flags & 1)) return null;
		if ((equalsOpt & 4) != 0 && (flags & 0x10020) != 0 && (flags & 0x10020) == (o.flags & 0x10020)) return null;
		// Compare read-only, user and extends flags
		if ((flags & 0x38060002) != (o.flags & 0x38060002)) return this;
		if (propAtom != null ? !propAtom.equals(o.propAtom) : o.propAtom != null) return propAtom != null ? propAtom : o.propAtom;
		if (!equalsErrors(getPropError(), o.getPropError(), equalsOpt)) return this;
		final Object value = getPropValue();
		final Object oValue = (VALUE)o.getPropValue();
		if (value == null && oValue == null) return null;
		if (value == null || oValue == null) return this;
		return this instanceof PropCnr ? equalsTree((PropCnr)o, equalsOpt) : equalValues(o, (VALUE)value, (VALUE)oValue, equalsOpt);
	}
	
	final Object equalsValues(Object obj, int equalsOpt) {
		if (obj == this) return null;
		if (obj == null || !getClass().equals(obj.getClass())) return this;
		final GProp<?> o = (GProp<?>)obj;
		// Unlike equalsObj, flags other than private, the name and the errors are not compared.
		if ((equalsOpt & 0x10) == 0 && (flags & 1) != 0 && (o.flags & 1) != 0) return null;
		final Object value = getPropValue();
		final Object oValue = (VALUE)o.getPropValue();
		if (value == null && oValue == null) return null;
		if (value == null || oValue == null) return this;
		return this instanceof PropCnr ? equalsTree((PropCnr)o, equalsOpt) : equalValues(o, (VALUE)value, (VALUE)oValue, equalsOpt);
	}
	
	protected boolean equalsErrors(PropError ownErrors, PropError definitionErrors, int equalsOpt) {
		return (equalsOpt & 2) != 0 || (ownErrors != null ? ownErrors.equals(definitionErrors) : definitionErrors == null);
	}
	
	protected Object equalValues(GProp<?> o, VALUE value, VALUE oValue, int equalsOpt) {
		return value != null ? value.equals(oValue) ? null : this : oValue == null ? null : o;
	}

	/**
	 * Any exception thrown while comparing counts as not equal.
	 */
	public final boolean equalsPropValue(Object newValue) {
		try {
			@SuppressWarnings("unchecked")
			final VALUE thisValue = (VALUE)this.value, value = (VALUE)newValue;
			if (thisValue == value) return true;
			if (thisValue == null || value == null) return false;
			if (this instanceof PropCnr) {
				return thisValue.equals(value);
			} else {
				return (equalValues(this, thisValue, value, 0) == null);
			}
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Internal Method not to be used directly!
	 */
	protected Object equalsTree(PropCnr cnr, int equalsOpt) {
		// Containers must override this; the base version always throws.
		throw new InternalError("Shouldn't be!"); // Internal method not to be called directly
	}
	
	@Override
	public void list() {
		list(System.out, 0);
	}

	@Override
	public void list(PrintStream ps) {
		list(ps, 0);
	}

	@Override
	public void list(PrintStream ps, int indent) {
		while (indent-- > 0) ps.print("  ");
		ps.println(toString() + " = " + paramValue(value));
	}

	@Override
	public void list(PrintWriter pw) {
		list(pw, 0);
	}

	@Override
	public void list(PrintWriter pw, int indent) {
		while (indent-- > 0) pw.print("  ");
		pw.println(toString() + " = " + paramValue(value));
	}
		
	//
	//-- Logging
	//
	@Override
	public void finest(String message) {
		ILog.FINEST(getClass(), message + ": " + this);
	}
	
	@Override
	public void finest(String message, Object...parameters) {
		ILog.FINEST(getClass(), message + ": " + this, parameters);
	}

	@Override
	public void finer(String message) {
		ILog.FINER(getClass(), message + ": " + this);
	}
	
	@Override
	public void finer(String message, Object...parameters) {
		ILog.FINER(getClass(), message + ": " + this, parameters);
	}
	
	@Override
	public void fine(String message) {
		ILog.FINER(getClass(), message + ": " + this);
	}
	
	@Override
	public void fine(String message, Object...parameters) {
		ILog.FINER(getClass(), message + ": " + this, parameters);
	}
	
	@Override
	public void info(String message) {
		ILog.INFO(getClass(), message + ": " + this);
	}
	
	@Override
	public void info(String message, Object...parameters) {
		ILog.INFO(getClass(), message + ": " + this, parameters);
	}
	
	@Override
	public void warning(String message) {
		ILog.WARNING(getClass(), message + ": " + this);
	}
	
	@Override
	public void warning(String message, Object... parameters) {
		ILog.WARNING(getClass(), message + ": " + this, parameters);
	}
	
	@Override
	public void warning(String message, Throwable t) {
		ILog.WARNING(getClass(), message + ": " + this, t);
	}

	@Override
	public void severe(String message) {
		ILog.SEVERE(getClass(), message + ": " + this);
	}
	
	@Override
	public void severe(String message, Throwable t) {
		ILog.SEVERE(getClass(), message + ": " + this, t);
	}
	
	@Override
	public void severe(String message, Object... parameters) {
		ILog.SEVERE(getClass(), message + ": " + this, parameters);
	}
	
	@Override
	public void triggerRemoteEvent(int remoteEventID) {
		triggerRemoteEvent(remoteEventID, null);
	}
	
	@Override
	public void triggerRemoteEvent(int remoteEventID, PropCnr remoteProps) {
		onEvent(new RemoteEvent(this, remoteEventID, remoteProps));
	}

}
