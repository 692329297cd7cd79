package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.event.ResolveReferencesEvent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Single/Multi Assets References Property class.
 * 
 */
public class AssetReferences extends StringProp implements IReferencingGProp {

	// -------------------------------------------------------------------------------------------
	// constants

	/** No files array. */
	private static final FileURIPropCnr[] EMPTY_FILES = new FileURIPropCnr[0];

	// -------------------------------------------------------------------------------------------
	// variables

	/** Indexed References. */
	private IndexedReference[] references;

	// -------------------------------------------------------------------------------------------
	// constructors

	/**
	 * Constructor for clone.
	 */
	protected AssetReferences() {
	}

	/**
	 * Constructor for new instance.
	 * 
	 * @param atom
	 *            Predefined atom representing property name.
	 */
	public AssetReferences(Atom atom) {
		super(atom);
	}

	/**
	 * Constructor for new instance.
	 * 
	 * @param atom
	 *            Predefined atom representing property name.
	 * @param value
	 *            String value.
	 * @throws PropValidateException
	 */
	public AssetReferences(Atom atom, String value) throws PropValidateException {
		super(atom);
		setPropValue(value);
	}

	// -------------------------------------------------------------------------------------------
	// GProp overrides

	/**
	 * @see com.galvedor.prop.GProp#onPropDispose()
	 */
	@Override
	protected void onPropDispose() {
		// The field is cleared before disposing, so readers during disposal see null instead of
		// disposed entries.
		IndexedReference[] refs = references;
		references = null;
		if (refs != null) {
			for (IndexedReference indx : refs) {
				indx.dispose();
			}
		}
		super.onPropDispose();
	}

	/**
	 * Checks Property errors for duplicate errors. <p/>
	 * This method may be overridden to support more specific comparisons.
	 * 
	 * @param thisError
	 *            1st property error or null
	 * @param otherError
	 *            2nd property error or null
	 * @param levels
	 *            Compare levels. Usually, 0 or level flags.
	 */
	@Override
	protected boolean equalsErrors(PropError thisError, PropError otherError, int levels) {
		// Same mask as the single reference: levels 1, 2 or 3 make any two errors equal.
		return (levels & 3) != 0 || super.equalsErrors(thisError, otherError, levels);
	}

	/**
	 * @return <code>IRefType.AssetsFile</code>
	 */
	@Override
	public IPropReference.IRefType getReferenceType() {
		return IPropReference.RefType.AssetsFile;
	}

	// -------------------------------------------------------------------------------------------
	// PropEvent handling & PropReference listener interface

	/**
	 * Processes enqueued Property Events for this object and its sub-objects. This should be overridden to handle other types of events, as it allows
	 * users to stop event processing just by not calling the super implementation.
	 * 
	 * @param propEvent
	 *            Event to process.
	 */
	@Override
	public void onEventSelf(GEvent propEvent) {
		switch (propEvent.getEventID()) {
		case 1:
			rebuildReferences(getPropValue(), propEvent);
			break;
		// Project name change
		case 15:
			onProjectNameChanged((ProjectNameEvent) propEvent);
			break;
		case 19:
			// Each entry fires only if its own resolved target is the event source.
			GProp<?> prop = propEvent.getSource();
			IndexedReference[] refs = references;
			if (refs != null) {
				for (IndexedReference indx : refs) {
					indx.onTargetChanged(prop);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reference listener call-back, from resolving references.
	 * 
	 * @param event
	 *            Resolve Reference Event.
	 */
	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		// Only the non-post resolving pass is handled.
		if (!event.isPostResolving()) {
			resolveAll(event.doReCheck(), event);
		}
	}

	/**
	 * Rebuilds references.
	 */
	private void rebuildReferences(String propValue, GEvent event) {
		// Old entries are disposed and their errors removed first, because the error ids are just
		// the indexes. A shorter new list would otherwise leave stale errors at the higher
		// indexes.
		IndexedReference[] refs = this.references;
		this.references = null;
		// clear previous
		if (refs != null) {
			for (IndexedReference ref : refs) {
				ref.dispose();
				// clear previous error, if any
				ref.removeError();
			}
		}
		// first update
		if (propValue != null && isPropReferenceTreeValid()) {
			// StringTokenizer skips empty tokens and does not trim: "a,,b" gives two entries with
			// indexes 0 and 1, and " b" keeps its space. An empty value or an invalid reference
			// tree leaves references null.
			StringTokenizer st = new StringTokenizer(propValue, ",");
			int count = st.countTokens();
			if (count > 0) {
				// The array is filled completely before it is published to the field.
				synchronized (this) {
					refs = new IndexedReference[count];
					for (int i = 0; i < count; i++) {
						refs[i] = new IndexedReference(st.nextToken(), i);
					}
					this.references = refs;
				}
				resolveAll(false, event);
			}
		}
	}

	/**
	 * Resolves all.
	 */
	private void resolveAll(boolean doReCheck, GEvent event) {
		IndexedReference[] refs = this.references;
		if (refs != null) {
			for (IndexedReference indx : refs) {
				indx.resolve(doReCheck, event);
			}
		}
	}

	/**
	 * Checks this property prop part for being an IDEProject, matching event name, and updates it.
	 * 
	 * @param event
	 *            IDEProject Name Change | Move Event.
	 */
	protected void onProjectNameChanged(ProjectNameEvent event) {
		String propValue = getPropValue();
		if (propValue != null && !propValue.isEmpty()) {
			String oldName = event.getOldName();
			// The prefix includes ':' so old name "P" does not match "PX:a", and the substring
			// keeps the colon. Example: "P:a,Q:b" with new name "R" becomes "R:a,Q:b".
			String prefix = oldName + ":";

			// Check each reference
			StringBuilder sb = new StringBuilder();
			String token;
			StringTokenizer st = new StringTokenizer(propValue, ",");
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				if (token.startsWith(prefix)) {
					token = event.getNewName() + token.substring(oldName.length());
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(token);
			}
			String newValue = sb.toString();
			// Empty tokens are dropped while rejoining, so "a,,b" is rewritten to "a,b" even when
			// no name matched.
			if (!newValue.equals(propValue)) {
				try {
					setPropValue(newValue);
				} catch (PropValidateException pve) {
					severe("Failed setting property value: " + newValue, pve);
				}
			}
		}
	}

	/**
	 * Updates property value from references.
	 */
	private void updateValueFromReferences() {
		// Rejoins the entry names in index order, so renaming one entry rewrites the whole value.
		StringBuilder sb = new StringBuilder();
		IndexedReference[] refs = references;
		if (refs != null) {
			for (IndexedReference ref : refs) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(ref.name);
			}
		}
		try {
			setPropValue(sb.toString());
		} catch (PropValidateException pve) {
			severe("Failed setting property value: " + sb, pve);
		}
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * @return File Prop Cnr array with files corresponding to prop value file reference names, matching the reference order. Each reference file located,
	 *         is mapped to its equivalent FileURIPropCnr, else is null if could not be located.
	 */
	public FileURIPropCnr[] getAllFiles() {
		// One slot per entry in the same order, with null for any file not located. The shared
		// EMPTY_FILES is returned when there are no entries.
		FileURIPropCnr[] files = EMPTY_FILES;
		IndexedReference[] refs = references;
		int length;
		if (refs != null && (length = refs.length) != 0) {
			files = new FileURIPropCnr[length];
			while (--length >= 0) {
				files[length] = refs[length].getFile();
			}
		}
		return files;
	}

	/**
	 * Fire notification event.
	 */
	protected void fireChanged() {
		PropCnr parent = getParent();
		if (parent instanceof IAssetReferencesListener) {
			((IAssetReferencesListener) parent).onAssetReferenceChanged(this);
		}
	}

	// -------------------------------------------------------------------------------------------
	// IReferencingGProp

	@Override
	public final boolean isReferencingMultipleTargets() {
		return true;
	}

	/**
	 * @return null
	 */
	@Override
	public final IGProp<?> getDirectReferencedTarget() {
		return null;
	}

	/**
	 * @return Files referenced.
	 */
	@Override
	public final Set<IGProp<?>> getDirectReferencedTargetSet() {
		// Null, not an empty set, when no file is located. LinkedHashSet keeps reference order and
		// drops duplicate files.
		Set<IGProp<?>> files = null;

		IndexedReference[] refs = references;
		FileURIPropCnr file;
		if (refs != null) {
			for (IndexedReference ref : refs) {
				if ((file = ref.getFile()) != null) {
					if (files == null) {
						files = new LinkedHashSet<IGProp<?>>();
					}
					files.add(file);
				}
			}
		}
		return files;
	}

	// -------------------------------------------------------------------------------------------
	// inner classes

	/**
	 * Indexed reference class.
	 */
	private class IndexedReference implements IPropReference {

		/** Index. */
		private final int index;

		/** Reference. */
		private PropReference reference;

		/** File Name. */
		private String name;

		/** true if reference was found and of correct type. */
		private boolean found;

		/**
		 * @param name
		 *            File Name.
		 * @param index
		 *            Index.
		 */
		private IndexedReference(String name, int index) {
			super();
			this.name = name;
			// index stays fixed for the entry's life and is also its error id; name changes on
			// rename.
			this.index = index;
			this.reference = new PropReference(AssetReferences.this, name, null, this);
		}

		/**
		 * Resolves reference.
		 * 
		 * @param doReCheck
		 *            Do ReCheck.
		 * @param event
		 *            GEvent.
		 */
		private void resolve(boolean doReCheck, GEvent event) {
			PropReference ref = reference;
			if (ref != null) {
				if (ref.resolve(doReCheck, event) != 0) {
					removeError();
				} else {
					addError("Reference '" + name + "' not found");
				}
			}
		}

		/**
		 * Add error.
		 * 
		 * @param message
		 *            Status message.
		 */
		private void addError(String message) {
			// The error id is the entry index as a decimal string ("0", "1", ...), so each entry
			// owns one error slot.
			AssetReferences.this.addPropError(new PropErrorItem(Integer.toString(index), message, 2));
		}

		/**
		 * Remove error.
		 */
		private void removeError() {
			AssetReferences.this.removePropError(Integer.toString(index));
		}

		/**
		 * Dispose reference.
		 */
		private void dispose() {
			PropReference ref;
			// Swapped under the lock so only one caller disposes the reference.
			synchronized (this) {
				ref = reference;
				reference = null;
			}
			if (ref != null) {
				ref.dispose();
			}
		}

		/**
		 * @return File or PropReference enclosing property, else null.
		 */
		private FileURIPropCnr getFile() {
			GProp<?> p;
			PropReference ref = reference;
			// The resolved property is used only after a FOUND callback and while not disposed.
			// Otherwise the name is looked up again through the enclosing property on every call.
			if (ref != null && (p = ref.getProperty()) instanceof FileURIPropCnr && found && !p.isDisposed()) {
				return (FileURIPropCnr) p;
			} else {
				String reference = name;
				if (reference != null && !reference.isEmpty()) {
					p = AssetReferences.this.getPropFromReference(reference);
					return p instanceof FileURIPropCnr ? (FileURIPropCnr) p : null;
				}
			}
			return null;
		}

		// -------------------------------------------------------------------------------------------
		// PropEvent handling & PropReference listener interface

		/**
		 * Implement to receive notification regarding property change.
		 * 
		 * @param refPath
		 *            PropReference object, which has identified this change.
		 * @param changeEvent
		 *            One of types of events occur when referencing.
		 * @param event
		 *            PropEvent that initiated this method call.
		 */
		@Override
		public void onReferenceEvent(PropReference refPath, ReferenceChangeEvent changeEvent, GEvent event) {
			String reference = refPath.getName();
			switch (changeEvent) {
			case FOUND:
				found = true;
				removeError();
				break;
			case FOUND_WRONG_CLASS:
				found = false;
				addError("Invalid reference '" + reference + "' type, must be Assets File");
				break;
			case MOVED:
			case RENAMED:
				// If it's a rename, do the conversion or even a move.
				this.name = reference;
				AssetReferences.this.updateValueFromReferences();
				break;
			case BROKEN:
				found = false;
				addError("Reference '" + reference + "' not found");
				break;
			case DISPOSED:
				found = false;
				addError("Reference '" + reference + "' not found, disposed");
				break;
			default:
				break;
			}
		}

		/**
		 * Target Changed (Virtualized).
		 * 
		 * @param prop
		 *            Changed property.
		 */
		private void onTargetChanged(GProp<?> prop) {
			PropReference ref = reference;
			// Fires only for the entry whose resolved target is the changed property.
			if (ref != null && ref.getProperty() == prop) {
				fireChanged();
			}
		}

		@Override
		public IRefType getReferenceType() {
			return RefType.AssetsFile;
		}

		@Override
		public boolean isReferenceValid(GProp<?> thisProp) {
			return thisProp instanceof FileURIPropCnr;
		}
	}
}
