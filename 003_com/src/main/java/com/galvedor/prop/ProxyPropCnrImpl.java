package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.event.RemoteEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

/** generic container listener for proxying properties */
public class ProxyPropCnrImpl implements EventListener {

	private final PropCnr target;
	private final IProxyImplementor implementor;
	private final EventListener sourceListener;
	private IProxyEditController editController;
	private IProxyRemovedListener removedListener;
	private boolean debug;
	private boolean disposed;

	/** the source property being changed from the target right now; its source events are ignored */
	private GProp<?> pendingProp;
	/** the target property being changed from the source right now; its target events are ignored */
	private GProp<?> workingProp;
	final PropCnr source;
	final boolean bidirectional;

	/** Construct a new proxy property container implementation.
	 * @param source  the container to watch for children
	 * @param target  the container to duplicate properties into
	 * @param bidirectional  true if we should proxy modifications to the proxy back to the source
	 * @param removedListener  the listener for when the source property is removed; may be null
	 * @param implementor  decides if a property should be proxied to the client; may be null
	 */
	public ProxyPropCnrImpl(PropCnr source, PropCnr target, boolean bidirectional, IProxyRemovedListener removedListener,
							IProxyImplementor implementor) {
		this.source = source;
		this.target = target;
		this.removedListener = removedListener;
		this.implementor = implementor;
		this.bidirectional = bidirectional;
		
		// This method will call isProxied that looks ahead to see if it shall be proxied or not.
		synchronizeProps();

		warnIfPrivate(target);

		source.addPropListener(this);
		TargetListener targetListener = null;

		if (bidirectional) {
			targetListener = new TargetListener();
			target.addPropListener(targetListener);
		}

		sourceListener = targetListener;
	}

	/** Enable or disable debugging for this proxy controller. */
	void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Detach the proxy from its source and target in the event the source is
		removed.  This method may be called multiple times w/o error. */
	public void dispose() {
		synchronized(this) {
			if(disposed) {
				return; // Avoid recursion
			} else {
				disposed = true;
			}
		}

		source.removePropListener(this);
		if(sourceListener != null) {
			target.removePropListener(sourceListener);
		}
	}

	/** Inform the client that the source was removed.  The listener is cleared first so it is notified only once. */
	private void notifySourceRemoved() {
		IProxyRemovedListener removedListener= this.removedListener;
		
		this.removedListener= null;

		if(removedListener != null) {
			removedListener.onProxySourceRemoved(target);
		}
	}

	/** Set the controller whose current complex operation receives the edits coming from the target. */
	void setEditController(IProxyEditController editController) {
		this.editController = editController;
	}

	/** Synchronize the property states.  Copy every proxied property from source to target, replacing any
		target property with the same name. */
	private void synchronizeProps() {
		GProp<?> windProp;
		GProp<?> prop;
		GProp<?>[] props;
		int i;
		Atom atom;
		props = source.getProps();
		for(i = 0; i < props.length; i++) {
			windProp = props[i];
			if(isProxied(windProp)) {
				atom = windProp.getPropAtom();
				prop = target.getProp(atom);
				if(prop != null) {
					removeTargetProp(target, prop, true);
				}
				addTargetProp(target, windProp);
			}
		}
	}

	/** Determine if the given property is proxied to the client.  Note: a property with a null value is never considered to be proxied. */
	private boolean isProxied(GProp<?> prop) {
		return prop.getPropValue() != null &&
				(implementor == null ? ! prop.isPropPrivate() :
				                        implementor.shouldProxy(prop));
	}

	/** Determine if the entire path is proxied: all ancestor properties must be proxied as well.
		Returns false if *any* ancestor is not proxied, or if the property is not found in the source. */
	private boolean isPathProxied(GProp<?> prop) {
		for(GProp p = prop; p != source ; p = p.getParent()) {
			if(p == null) {
				ILog.SEVERE(ProxyPropCnrImpl.class,"doProxy: property not found in source",
								"Source = " + source,
								"Target = " + target,
							 	"Property = "+prop, new Exception("Stack trace"));
				return false; // not proxied
			}
			if( ! isProxied(p)) {
				return false; // not proxied
			}
		}
		return true;
	}

	/** Remove a child property from the target container making sure to set workingProp for the duration of the remove.
		\p logFailedRemove is true if failed remove should log an error (unless the property has been disposed or the source is). */
	private void removeTargetProp(PropCnr targetPCnr, GProp<?> prop, boolean logFailedRemove) {
		workingProp = prop;

		try {
			if(!targetPCnr.removeProp(prop) && logFailedRemove && !prop.isDisposed() && !source.isDisposed()) {
				ILog.SEVERE(ProxyPropCnrImpl.class, "Container returned false for removing property: no change in container",
							 	"Source = " + source,
								"Target = " + target,
								"Container = "+targetPCnr,
								"Property = "+prop,
								new Exception("Stack trace"));
			}
		} catch(PropException tx) {
			ILog.SEVERE(ProxyPropCnrImpl.class,"Failed removing property",
							 	"Source = " + source,
								"Target = " + target,
								"Container = "+targetPCnr,
								"Property = "+prop, tx);
		}
		workingProp = null;
	}

	private void addTargetProp(PropCnr targetPCnr, GProp<?> prop) {
		if( ! isProxied(prop)) {
			return; // Nothing to do!
		}

				// See if we can maintain the same index in the target as in the source
				// Best effort: the index is lowered for each preceding sibling that is not in the target.
		int index = -1;
		try {
			PropCnr sourceParent = prop.getParent();
			if(sourceParent != null && sourceParent.usesPropIndex()) {
				Atom[] indices = sourceParent.getPropIndexes();
				index = prop.getPropIndex(); // index in all of source parent
				int endIndex = index;
				for(; index > 0 && --endIndex >= 0 ; ) {
					if( ! targetPCnr.containsProp(indices[endIndex])) index--;
				}
			}

			prop = cloneProp(prop); // clone
			workingProp = prop;
			if( ! targetPCnr.insertProp(prop, index)) {
				ILog.SEVERE(ProxyPropCnrImpl.class,"Failed adding property",
							 	"Source = " + source,
								"Target = " + target,
								"Container = "+targetPCnr,
								"Property = "+prop+"Index = " +index, new Exception("Stack trace"));
			}
			warnIfPrivate(prop);
		} catch(PropException | CloneNotSupportedException px) {
			StringWriter sw= new StringWriter();
			
			targetPCnr.list(new PrintWriter(sw));
			
			ILog.SEVERE(ProxyPropCnrImpl.class,"Failed adding property",
							 	"Source = " + source,
								"Target = " + target,
								"Container = "+targetPCnr,
								"Property = "+prop+", Index = " +index, px,
								"\n---AFTER---\n" + sw.toString());
		}
		workingProp = null;
	}

	/** If debugging is enabled log an error for any private properties. */
	private void warnIfPrivate(GProp<?> prop) {
		if(debug && (prop.isPropPrivate() || prop.isPropPrivateAtCreation())) {
			System.err.println("PRIVATE PROXIED --> "+prop);
		}
		
		if(prop instanceof PropCnr) {
			GProp<?>[] props= ((PropCnr) prop).getProps();
			
			for(int i= 0 ; i < props.length ; i++) {
				warnIfPrivate(props[i]);
			}
		}
	}

	/** clone a property (recursive/deep) removing any *unproxied* children */
	private GProp<?> cloneProp(GProp<?> prop) throws CloneNotSupportedException, PropException {
		GProp<?> newProp = (GProp<?>) prop.clone();
		if(newProp instanceof PropCnr) {
			pruneUnproxied((PropCnr) newProp);
		}
		return newProp;
	}

	/** recursively prune any *unproxied* children */
	private void pruneUnproxied(PropCnr container) throws PropException {
		GProp<?>[] props = container.getProps();
		for(int i= 0 ; i < props.length ; i++) {
			if(! isProxied(props[i])) {
				container.removeProp(props[i]);
			} else if(props[i] instanceof PropCnr) {
				pruneUnproxied((PropCnr) props[i]);
			}
		}
	}

	/** set a single target property from the source while trapping target prop events */
	private void setTargetProp(PropCnr targetPCnr, GProp<?> prop, boolean replace) {
		// See what we've got
		workingProp = targetPCnr.getProp(prop.getPropAtom());

		try {
			if(replace && workingProp != null) {
				targetPCnr.removeProp(workingProp);
				workingProp = null;
			}
			prop = cloneProp(prop); // clone
			if(workingProp == null) { // the clone is the new target property
				workingProp = prop;
			}
			targetPCnr.setProp(prop); // may throw
		} catch(PropException | CloneNotSupportedException px) {
			ILog.SEVERE(ProxyPropCnrImpl.class, "Failed PropCnr.setProp",
							 	"Source = " + source,
								"Target = " + target,
							 	"Container = "+targetPCnr,
								"Property = "+prop, px);
		}
		workingProp = null;
	}

	/** Update target properties to reflect any changes in the source.
		Note: Strategy here is NOT a straight 1-1 translation from source to target for each source event.  For one thing this is not
		possible because some of the events require replacement notifications in the proxy... you cannot translate that to a property
		change in the source.  Rather, we trap events and resolve the difference: we walk the path of the event and determine if this
		part of the path is proxied, if not then we terminate the source path with a removal of that portion, otherwise we remove the
		first portion along the path and resolve the path from there. */
	@Override
	public void onEvent(GEvent e) {
		int eventID = e.getEventID();
		if(eventID == 17) {
			return; // ignored
		}
		if(debug) {
			System.out.println("ProxyPropImpl.onEvent: '" + e.getSource().getRelativePropName(source) + "', event = "
					+ e);
		}
		switch(eventID) {
		case 0: // attribute changed
			onAttrChanged((PropAttrEvent) e);
			break;

		case 8: // reordered
			onPropReordered((PropReorderEvent) e);
			break;

		case 1: { // value changed
			GProp<?> eventSrc = e.getSource();

			// Ignore ourselves
			if(eventSrc != pendingProp) {
				onValueChanged(e, eventSrc, false);
			}
			break;
		}

		case 2: { // added
			GProp<?> addedProp = ((PropCnrEvent) e).getProperty();

			// Ignore ourselves
			if(addedProp != pendingProp) {
				onValueChanged(e, addedProp, true);
			}
			break;
		}

		case 3: // removed
			onRemoved((PropCnrEvent) e);
			break;

		case 4: // renamed
			onRename((PropNameEvent) e);
			break;

		case 5: // disposed
			onDisposed(e);
			break;

		case 6: // moved from
			onMovedFrom((PropMoveEvent) e);
			break;

		case 7: // moved to
			onMovedTo((PropMoveEvent) e);
			break;

		case 99: // remote event
			onRemoteEvent((RemoteEvent) e);
			break;

		default:
            break;
		}
	}

	private void onAttrChanged(PropAttrEvent e) {
		GProp<?> prop, decedent;
		PropCnr parent;
		Atom[] parentPath;
		PropCnr targetPCnr;
		int attrID;
		GProp<?> eventSrc;

		attrID = e.getAttributeID();
		if((attrID == 6) ||
			(attrID == 5) ||
			(attrID == 2)) {

			eventSrc = e.getSource();
			// Ignore ourselves
			if(eventSrc == pendingProp) {
				return;
			}

			if(source != eventSrc) {
				parent = eventSrc.getParent();
				if(parent == null) {
					return;
				}

				parentPath = parent.getAtomPath(source);
				if(parentPath == null) {
					return;
				}

				// Target parent must be a PropCnr
				prop = target.getProp(parentPath);
				if(prop != null && !(prop instanceof PropCnr)) {
					ILog.SEVERE(ProxyPropCnrImpl.class,"onAttrChanged: Target parent property is not a container",
								 	"parentPath = "+parentPath,
									"Source = " + source,
									"Source property = "+eventSrc,
									"Target container = "+prop,
									"Event = " + e,
									new Exception("Stack trace"));
					return;
				} else if(prop == null) {

					// No problem if we don't care about this path anyhow
					if(isPathProxied(eventSrc)) {
						ILog.SEVERE(ProxyPropCnrImpl.class,"onAttrChanged: Target parent property is not found",
								 	"parentPath = "+parentPath,
									"Source = " + source,
									"Source property = "+eventSrc,
									"Event = " + e, new Exception("Stack trace"));
					}

					return;
				}
				targetPCnr = (PropCnr) prop;

				// Get the decedent; if it is found reset its value; if not found then add it
				decedent = targetPCnr.getProp(eventSrc.getPropAtom());
				if(isPathProxied(eventSrc)) {
					if(decedent == null) { // add it
						addTargetProp(targetPCnr, eventSrc); // this call double checks isProxied()
					} else {
						setTargetProp(targetPCnr, eventSrc, false);
					}
				} else {
					// remove it
					if(decedent != null) {
						removeTargetProp(targetPCnr, decedent, true);
					}
				}
			}
		}
	}

	private void onValueChanged(GEvent e, GProp<?> eventSrc, boolean propAdded) {
		Atom[] srcPath;
		GProp<?> prop;
		PropCnr parent;

		srcPath = eventSrc.getAtomPath(source);
		if(srcPath == null) {
			return;
		}
		if(eventSrc == source)  {
			ILog.WARNING(ProxyPropCnrImpl.class,"onAddedOrValueChanged: Source changed! Removing target properties and re-synchronizing...",
							 	"Source = " + source,
								"Target = " + target,
								"Event = "+e, new Exception("Stack trace"));

			// Better remove all props from target and then re-synch
			GProp<?>[] props = target.getProps();
			for(int index= 0 ; index < props.length ; index++) {
				removeTargetProp(target, props[index], true);
			}

			synchronizeProps();
			return;
		}
		boolean proxy = isPathProxied(eventSrc);

		prop = target.getProp(srcPath, srcPath.length-1);
		if( prop instanceof PropCnr) {
			parent = (PropCnr) prop;
			
			GProp<?> oldProp = parent.getProp(eventSrc.getPropAtom());
			if(oldProp != null) {
				if(proxy) {
					setTargetProp(parent, eventSrc, propAdded);
				} else {
					removeTargetProp(parent, oldProp, true);
				}
			} else {
				if(proxy) {
					addTargetProp(parent, eventSrc);
				}
			}
		} else {
			if(proxy) {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onAddedOrValueChanged: Target parent property is not a container (next-to-last-atom)",
							 	"parentPath = "+srcPath,
								"Source = " + source,
								"Source property = "+eventSrc,
								"Target container = "+prop,
								"Event = " + e, new Exception("Stack trace"));
			}
		}
	}

	/** handle removal from the source property container */
	private void onRemoved(PropCnrEvent e) {
		GProp<?> windProp;
		GProp<?> prop;
		PropCnr parent;
		Atom[] srcPath;

		// Ignore ourselves
		windProp = e.getProperty();
		if(windProp == pendingProp) {
			return;
		}
		srcPath = e.getContainer().getAtomPath(source);
		if(srcPath == null) {
			return;
		}

		prop = target.getProp(srcPath);
		if(prop instanceof PropCnr) {
			parent = (PropCnr) prop;
		} else {
			ILog.SEVERE(ProxyPropCnrImpl.class,"onRemoved: Target parent property is not a container",
							 	"parentPath = "+srcPath,
								"Source = " + source,
								"Source property = "+windProp,
								"Target container = "+prop,
								"Event = " + e, new Exception("Stack trace"));
			return;
		}
		prop = parent.getProp(windProp.getPropAtom());

		if(prop != null) {
			removeTargetProp(parent, prop, true);
		}
	}

	/** handle a renamed source property */
	private void onRename(PropNameEvent e) {
		PropCnr parent;
		GProp<?> windProp;
		GProp<?> prop;
		Atom[] srcPath;

		windProp = e.getSource();
		if(windProp == pendingProp) {
			return;
		}

		Atom newAtom = windProp.getPropAtom();
		Atom oldAtom = e.getOldAtom(); // do this first

		if(windProp == source) { // Renaming YOU?
			parent = source;
			prop = source;
			srcPath = new Atom[] {};
		} else {
			parent = windProp.getParent();
			if(parent == null) {
				return;
			}
			srcPath = parent.getAtomPath(source);
			if(srcPath == null) {
				return;
			}

			prop = target.getProp(srcPath);
			if(prop instanceof PropCnr) {
				parent = (PropCnr) prop;
				prop = parent.getProp(oldAtom);
				if(prop == null) {
					ILog.SEVERE(ProxyPropCnrImpl.class,"onRename: old target property not found",
											"parentPath = "+srcPath,
											"Source = " + source,
											"Target = " + target,
											"Target container = "+parent,
											"Source property = "+windProp,
											"Event = " + e, new Exception("Stack trace"));
					return;
				}
			} else {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onRename: renamed property in target container not PropCnr",
								 	"parentPath = "+srcPath,
									"Source = " + source,
									"Target = " + target,
									"Target container = "+prop,
									"Event = " + e, new Exception("Stack trace"));
				return;
			}
		}
		try {
			prop.renameProp(newAtom);
		} catch(PropException px) {
			ILog.SEVERE(ProxyPropCnrImpl.class,"onRename: failed renaming property in container from "+oldAtom+" to "+newAtom,
									"parentPath = "+srcPath,
									"Source = " + source,
									"Target = " + target,
									"Target container = "+parent,
									"Old target property to rename = "+prop,
									"Event = " + e, px);
		}
	}

	/** destroy target property that was removed from the source */
	private void onDisposed(GEvent e) {
		GProp<?> windProp = e.getSource();
		if(windProp == source) {
			notifySourceRemoved();
			ILog.FINEST(ProxyPropCnrImpl.class,"onDisposed: Source property disposed of");
			dispose();
			return;
		}

		// A source child was disposed: get rid of its proxy
		Atom[] srcPath = windProp.getAtomPath(source);
		if(srcPath == null) {
			return;
		}

		GProp<?> prop = target.getProp(srcPath);
		if(prop != null) {
			removeTargetProp(prop.getParent(), prop, true);
		}
	}

	/** handle children moving out of a source container to elsewhere (remove from target) */
	private void onMovedFrom(PropMoveEvent e) {
		GProp<?> movedProp= e.getSource(), oldPropCnr= e.getOldContainer();
		Atom[] srcPath;
		PropCnr parent;

		if(source.isChild(oldPropCnr)) {
			srcPath = oldPropCnr.getAtomPath(source);
			if(srcPath == null) {
				return;
			}

			GProp<?> prop = target.getProp(srcPath);
			if(prop instanceof PropCnr) {
				parent = (PropCnr) prop;
			} else {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onMovedFrom: From Target is not a container",
							 	"fromPath = "+srcPath,
								"Source = " + source,
								"Target = " + target,
								"Source From container = "+oldPropCnr,
								"Target From container = "+prop,
								"Moved property = "+movedProp,
								"Event = " + e, new Exception("Stack trace"));
				return;
			}
			Atom oldAtom = e.getOldAtom();
			prop = parent.getProp(oldAtom);
			if(prop == null) {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onMovedFrom: From Target Move Property "+oldAtom+" not found",
						"fromPath = "+srcPath,
						"Source = " + source,
						"Target = " + target,
						"Source From container = "+oldPropCnr,
						"Target From container = "+prop,
						"Moved property = "+movedProp,
						"Event = " + e, new Exception("Stack trace"));
				return;
			}

			removeTargetProp(parent, prop, true);
		}
	}

	/** handle children moving from elsewhere into the source (add to target) */
	private void onMovedTo(PropMoveEvent e) {
		GProp<?> movedProp = e.getSource();
		PropCnr parent;
		Atom[] destPath;
		GProp<?> prop;

		if(source.isChild(movedProp)) {
			parent = movedProp.getParent();

			if(parent == null) {
				return;
			}

			destPath = parent.getAtomPath(source);
			if(destPath == null) {
				return;
			}

			prop = target.getProp(destPath);
			if(prop instanceof PropCnr) {
				parent = (PropCnr) prop;
			} else {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onMovedTo: Dest Target is not a container",
								 	"destPath = "+destPath,
									"Source = " + source,
									"Target = " + target,
									"Target Dest container = "+prop,
									"Source Dest container = "+parent,
									"Target Dest container = "+prop,
									"Event = " + e, new Exception("Stack trace"));
				return;
			}

			addTargetProp(parent, movedProp);
		}
	}

	/** The property has been reordered; update the target so that it has the same ordering */
	private void onPropReordered(PropReorderEvent e) {
		GProp<?> eventProp = e.getSource();
		Atom[] sourcePath;

		sourcePath = eventProp.getAtomPath(source);
		if(sourcePath != null) {
			GProp<?> eventTarget = target.getProp(sourcePath);
			if(!(eventProp instanceof PropCnr)) {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onPropReordered: source property not container",
						 	"path = "+sourcePath,
							"Source = " + source,
							"Target = " + target,
							"Source property = "+eventProp,
							"Target property = "+eventTarget,
							"Event = " + e, new Exception("Stack trace"));
				return;
			}else if(!(eventTarget instanceof PropCnr)) {
				ILog.SEVERE(ProxyPropCnrImpl.class,"onPropReordered: target property not container",
						 	"path = "+sourcePath,
							"Source = " + source,
							"Target = " + target,
							"Source property = "+eventProp,
							"Target property = "+eventTarget,
							"Event = " + e, new Exception("Stack trace"));
				return;
			}

			// Reorder the properties in the target to match the source, but we may not have all of them
			// since we proxy only part of the source container.
			// So first remove all atoms of the source container that are not proxied.
			ArrayList<Atom> reorderedAtoms= new ArrayList<Atom>(Arrays.asList(((PropCnr) eventProp).getPropIndexes()));
			
			for(GProp<?> p: ((PropCnr) eventProp).getProps()) {
				if( ! isProxied(p)) {
					reorderedAtoms.remove(p.getPropAtom());
				}
			}
			
			if( ! reorderedAtoms.isEmpty()) {
				try {
					((PropCnr) eventTarget).reorderProps(reorderedAtoms.toArray(new Atom[reorderedAtoms.size()]));
				} catch(PropException px) {
					ILog.SEVERE(ProxyPropCnrImpl.class, "onPropReordered.reorderProps failed: " + px.getMessage(),
						 			"path = "+sourcePath,
									"Source = " + source,
									"Target = " + target,
									"Source property = "+eventProp,
									"Target property = "+eventTarget,
									reorderedAtoms,
									"Event = " + e, px);
				}
			}
		}
	}

	/** retarget a remote event from the source to the target */
	private void onRemoteEvent(RemoteEvent e) {
		if(e.isRemoteInduced()) {
			return; // already re-targeted
		}

		PropMgr targetRootMgr = target.getPropRootPropMgr();
		if(targetRootMgr == null) {
			ILog.WARNING(ProxyPropCnrImpl.class,"onRemoteEvent: PropMgr is not found for remote event", this);
			return;
		}
		GProp<?> eventSrc = e.getSource();
		Atom[] path = eventSrc.getAtomPath(source);

		if(path == null) {
			return; // unimportant
		}

			
		GProp<?> targetProp = target.getProp(path);

		if(targetProp == null) {
			ILog.SEVERE(ProxyPropCnrImpl.class,"onRemoteEvent: target not found",
					"path = "+path,
					"Source = " + source,
					"Target = " + target,
					"Source property = "+eventSrc,
					"Event = " + e, new Exception("Stack trace"));
			return;
		}

		e.retarget(targetProp, targetRootMgr); // retarget to this client
	}

	/** Listener for events coming from the target watch tree */
	private class TargetListener implements EventListener {
		@Override
		public void onEvent(GEvent e) {
			GProp<?> eventSrc, affectedProp;
			Atom[] sourcePath;
			GProp<?> sourceProp;
			PropCnrEvent pce;
			Object value;
			String modType;
			boolean remote = e.isRemoteInduced();

			switch(e.getEventID()) {
			case 99: // remote event
				eventSrc = e.getSource();
				// Better be remote induced... otherwise we didn't get it from the client!
				if( ! e.isRemoteInduced()) {
					ILog.SEVERE(ProxyPropCnrImpl.class,"Proxy-from-Client: RemoteEvent is NOT remote!", e);
					return;
				}

				// Our target (re-targetted) <--> the source
				sourcePath = eventSrc.getAtomPath(target);
				sourceProp = source.getProp(sourcePath);

				if(sourceProp == null) {
					ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.REMOTE: property is not found in source!",
							sourcePath,"Source = " + source,
							"Target = " + target,
							"Source property = " + sourceProp, "Target property = " + eventSrc, "Event = " + e);
					return;
				}

				if(debug) {
					System.out.println("Proxy-from-Client: retarget event (" + eventSrc.getRelativePropName(target) + ") --> "+e);
				}
				RemoteEvent re = (RemoteEvent)e;
				
				re.retarget(sourceProp); // retarget to the source property
				break;

			case 1: // value changed
				eventSrc = e.getSource();
				if(eventSrc != workingProp) {
					// eventSrc is in our temp tree; need to find equivalent in source tree
					if(isProxied(eventSrc)) {
						if(debug && !remote) {
							System.err.println("Proxy-from-Client (remote="+e.isRemoteInduced()+"): PROP_VALUE_CHANGED not remote! "+e);
						}

						sourcePath = eventSrc.getAtomPath(target);
						sourceProp = source.getProp(sourcePath);
						if(sourceProp instanceof PropCnr) {
							ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_VALUE_CHANGED is a property container!",
									sourcePath,"Source = " + source,
									"Target = " + target,
									"Source property = " + sourceProp, "Target property = " + eventSrc, "Event = "+e);
						} else if(sourceProp == null) {
							ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_VALUE_CHANGED: property is not found in source!",
									sourcePath,
									"Source = " + source,
									"Target = " + target,
									"Source property = " + sourceProp, "Target property = " + eventSrc, "Event = " + e);
						} else { // Ok carry on

							// set source's value from target's
							value = eventSrc.getPropValue();			
							if(debug) {
									String valAsStr= value + "";

									if(valAsStr.length() > 50) {
										valAsStr= valAsStr.substring(0, 50) + "...";
									}
									System.out.println("Proxy-from-Client (remote="+e.isRemoteInduced()+"): changed " +
											eventSrc.getRelativePropName(target) + " = " + valAsStr);
								}

							pendingProp = sourceProp;
							try {
								IComplexOperation cmpOp;
								
								if(editController != null && (cmpOp= editController.getCurrentComplexOperation()) != null) {
									cmpOp.setPropValue(sourceProp, value);
								} else {
									sourceProp.setPropValue(value); // set
								}
							} catch(PropException px) {
								ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.setPropValue for PROP_VALUE_CHANGED failed: "+px,
										sourcePath,
										"Value = " + value,
										"Source = " + source,
									"Target = " + target,
										"Source property = " + sourceProp, "Target property = " + eventSrc, "Event = " + e,
										px);
							}
							pendingProp = null;
						}
					}
				}
				break;

			case 2: // added
				// add a property tree into container or
				// add a property into tree : setProp(prop)
				pce = (PropCnrEvent) e;
				affectedProp = pce.getProperty();
				if( (affectedProp != workingProp) && (isProxied(affectedProp)) ) {
					if(debug) {
						if( ! remote) {
							System.err.println("Proxy-from-Client (remote="+remote+"): PROP_REMOVED not remote! "+e);
						}

						value = affectedProp.getPropValue();
						modType = value+"";
						if(modType.length() > 50) {
							modType = modType.substring(0,50)+"...";
						}
						System.out.println("Proxy-from-Client (remote="+remote+"): added " +
								affectedProp.getRelativePropName(target) + " = " +
								modType + " class=" + affectedProp.getClass().getName());
					}

					sourcePath = pce.getContainer().getAtomPath(target);
					if(sourcePath == null) {
						return; // not interested
					}

					GProp<?> prop = source.getProp(sourcePath);
					if(prop == null) {
						ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_ADDED: container doesn't exist!",
								"path = "+sourcePath,
								"Source = " + source,
									"Target = " + target,
								"Target property = "+affectedProp,
								"Event = " + e, new Exception("Stack trace"));
						return;
					} else if(!(prop instanceof PropCnr)) {
						ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_ADDED: not property container!",
								"path = "+sourcePath,
								"Source = " + source,
									"Target = " + target,
								"Source property = "+prop,
									"Target property = " + affectedProp,
									"Event = " + e, new Exception("Stack trace"));
						return;
					}
					PropCnr parent = (PropCnr)prop;

					// Now add a clone to the source and catch any add events that result
					GProp<?> oldProp = parent.getProp(affectedProp.getPropAtom());
					if(oldProp != null && ! oldProp.isPropExtended()) { // And not an extended property?
						ILog.SEVERE(ProxyPropCnrImpl.class, "TargetListener.PROP_ADDED: property " +
								affectedProp.getPropName() + " already exists: "+oldProp,
								sourcePath.clone(), new Exception("Stack trace"));
					} else {
						try {
							GProp<?> windProp= ((GProp)affectedProp).clone();

							pendingProp = windProp;
							IComplexOperation cmpOp;
							
							if(editController != null && (cmpOp=editController.getCurrentComplexOperation()) != null) {
								// Route through the current complex operation
								cmpOp.addProp(parent, windProp);
							} else {
								parent.addProp(windProp);
							}
						} catch(CloneNotSupportedException | PropException px) {
							ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_ADDED failed",
									sourcePath,
									"Source = " + source,
									"Target = " + target,
									"Source property = "+prop,
									"Target property = "+affectedProp,
									"Event = " + e, px);
						}
						pendingProp = null;
					}
				}
				break;
			case 3: // removed
				pce = (PropCnrEvent) e;
				affectedProp = pce.getProperty();
				if( (affectedProp !=  workingProp) && (isProxied(affectedProp)) ) {
					if(debug) {
						if( ! remote) {
							System.err.println("Proxy-from-Client (remote="+remote+"): PROP_REMOVED not remote! "+e);
						}

						System.out.println("Proxy-from-Client (remote="+remote+"): removed " + pce.getContainer().getRelativePropName(target)+" ["+affectedProp.getPropName()+"]");
					}

					// We get a reference to the container property
					// in the source
					sourcePath = pce.getContainer().getAtomPath(target);
					GProp<?> prop = source.getProp(sourcePath);
					// if this was really a PropCnr?
					// it sure ought to be...
					if(prop instanceof PropCnr) {
						PropCnr parent = (PropCnr)prop;

						// Now remove the child property from the PROP_REMOVED
						// event (which probably came from the client)
						prop = parent.getProp(affectedProp.getPropAtom());
						if( prop != null) {
							if(prop.isPropExtended()) { // don't mess with extended properties
								return;
							}
							try {
								pendingProp = prop;
								IComplexOperation cmpOp;
								
								if(editController != null && (cmpOp= editController.getCurrentComplexOperation()) != null) {
									// Route through the current complex operation
									cmpOp.removeProp(prop);
								} else {
									parent.removeProp(prop);
								}
							} catch(PropException px) {
								ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_REMOVED failed",
										sourcePath,
										"Source = " + source,
										"Target = " + target,
										"Existing property = " + prop,
										"Source property = " + parent,
										"Target property = " + affectedProp,
										"Event = " + e, px);
							}
							pendingProp = null;
						} else {
							ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_REMOVED: property " +
									affectedProp.getPropName() + " not found!",(Object) sourcePath);
						}
					} else {
						ILog.SEVERE(ProxyPropCnrImpl.class,"TargetListener.PROP_REMOVED: not property container!",
								"path = "+sourcePath,
								"Source = " + source,
									"Target = " + target,
								"Source property = "+prop,
									"Target property = " + affectedProp,
									"Event = " + e, new Exception("Stack trace"));
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
