package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.event.ResolveReferencesEvent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * String property type to hold references to the asset files.
 */
public class AssetReferences extends StringProp implements IReferencingGProp
{
	/**
	 * Shared empty result of getAllFiles.
	 */
	private static final FileURIPropCnr[] EMPTY_FILES = new FileURIPropCnr[0];

	/**
	 * List of reference entries
	 */
	private ReferenceEntry[] entries;

	protected AssetReferences()
	{}

	/**
	 * Creates a new asset reference property
	 * 
	 * @param parent
	 */
	public AssetReferences(Atom parent)
	{
		super(parent);
	}

	/**
	 * Creates a new asset reference property with an initial value.
	 * @param parent
	 * @param value
	 * @throws PropValidateException
	 */
	public AssetReferences(Atom parent, String value) throws PropValidateException
	{
		super(parent);

		setPropValue(value);
	}

	@Override
	protected void onPropDispose()
	{
		// The field is cleared before the entries are disposed, so readers no longer see entries
		// while they are being disposed.
		ReferenceEntry[] entries = this.entries;

		this.entries = null;

		if (entries != null)
			for (ReferenceEntry ref : entries)
				ref.dispose();

		super.onPropDispose();
	}

	/**
	 * Errors are considered equal when any of the two lowest comparison flags is set
	 */
	@Override
	protected boolean equalsErrors(PropError p1, PropError p2, int what)
	{
		return (what & 3) != 0 || super.equalsErrors(p1, p2, what);
	}

	@Override
	public IPropReference.IRefType getReferenceType()
	{
		return IPropReference.RefType.AssetsFile;
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		switch (event.getEventID())
		{
			// Property value changed
			case 19:
			{
				// Inform the listener if the source of the event is the target of a reference
				GProp<?> target = event.getSource();

				// Entries are replaced as a whole array and never changed in place. Reading the
				// field once keeps a concurrent rebuild from changing the array during the loop.
				ReferenceEntry[] entries = this.entries;

				if (entries != null)
					for (ReferenceEntry ref : entries)
						ref.onTargetChanged(target);
				break;
			}
			// Project renamed
			case 15:
				// If a project reference changed references the renamed project, also update it.
				onProjectNameChanged((ProjectNameEvent)event);
				break;
			// Initialized
			case 1:
				// On initialization, the entries are built from the current value.
				rebuildEntries(getPropValue(), event);
				break;
		}
	}

	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event)
	{
		// Entries are rebuilt only in the first pass. Post-resolving passes leave them as they
		// are.
		if (!event.isPostResolving())
			rebuildEntries(event.doReCheck(), event);
	}

	/**
	 * Builds a reference entry for every item included.
	 * @param check
	 * @param event
	 */
	private void rebuildEntries(String check, GEvent event)
	{
		// Old entries are disposed and their errors removed before new ones are made, so errors of
		// names no longer in the value do not stay.
		ReferenceEntry[] entries = this.entries;

		this.entries = null;

		if (entries != null)
			for (ReferenceEntry ref : entries)
			{
				ref.dispose();
				ref.removeError();
			}

		// With a null value or an invalid reference tree, the property is left with no entries.
		if (check != null && this.isPropReferenceTreeValid())
		{
			// Not validating anything here since it's done in individual references
			StringTokenizer tokens = new StringTokenizer(check, ",");

			// StringTokenizer skips empty tokens, so "a,,b" gives 2 entries, with indices 0 and 1.
			int count = tokens.countTokens();

			if (count > 0)
			{
				ReferenceEntry[] list;

				synchronized (this)
				{
					list = new ReferenceEntry[count];

					for (int i = 0; i < count; i++)
						list[i] = new ReferenceEntry(tokens.nextToken(), i);

					// The array is published only once every entry is in it.
					this.entries = list;
				}

				resolveEntries(false, event);
			}
		}
	}

	private void resolveEntries(boolean fireReferenceChanged, GEvent event)
	{
		ReferenceEntry[] entries = this.entries;

		if (entries != null)
			for (ReferenceEntry ref : entries)
				ref.resolve(fireReferenceChanged, event);
	}

	/**
	 * Updates the {@link #getPropValue()} when a referenced project is renamed.
	 * 
	 * @param rename the project name event
	 */
	protected void onProjectNameChanged(ProjectNameEvent rename)
	{
		// If a project reference is changed, also update it.
		String value = getPropValue();

		if (value == null || value.isEmpty())
			return;

		String oldName = rename.getOldName();
		// Only tokens starting with the old name and a colon are renamed. Renaming "lib" to "core"
		// turns "lib:a.png" into "core:a.png" but leaves "libx:b.png" as it is.
		String oldPrefix = oldName + ":";
		StringBuilder result = new StringBuilder();

		for (StringTokenizer tokens = new StringTokenizer(value, ","); tokens.hasMoreTokens();)
		{
			String token = tokens.nextToken();

			if (token.startsWith(oldPrefix))
				token = rename.getNewName() + token.substring(oldName.length());

			if (result.length() > 0)
				result.append(',');
			result.append(token);
		}

		String updateResult = result.toString();

		// The value is set only when it changed.
		if (!updateResult.equals(value))
		{
			// Set new string!
			try
			{
				setPropValue(updateResult);
			}
			catch (PropValidateException e)
			{
				severe("Failed setting property value: " + updateResult, e);
			}
		}
	}

	/**
	 * Updates the property value from the names of the entries.
	 */
	private void updatePropValue()
	{
		StringBuilder result = new StringBuilder();

		ReferenceEntry[] entries = this.entries;

		if (entries != null)
			for (ReferenceEntry ref : entries)
			{
				if (result.length() > 0)
					result.append(',');
				// The value is rebuilt from the current names of all entries, in order, after an
				// entry is renamed or moved.
				result.append(ref.name);
			}

		try
		{
			setPropValue(result.toString());
		}
		catch (PropValidateException e)
		{
			severe("Failed setting property value: " + result, e);
		}
	}

	public FileURIPropCnr[] getAllFiles()
	{
		ReferenceEntry[] entries = this.entries;

		int length;

		if (entries == null || (length = entries.length) == 0)
			return EMPTY_FILES;

		FileURIPropCnr[] result = new FileURIPropCnr[length];

		// Results are in entry order, with null where an entry has no file.
		while (--length >= 0)
			result[length] = entries[length].getFile();

		return result;
	}

	/**
	 * Sends out a change event
	 */
	protected void fireChanged()
	{
		PropCnr parent = getParent();

		// Only a parent that implements IAssetReferencesListener is told.
		if (parent instanceof IAssetReferencesListener)
			((IAssetReferencesListener)parent).onAssetReferenceChanged(this);
	}

	@Override
	public final boolean isReferencingMultipleTargets()
	{
		return true;
	}

	@Override
	public final IGProp<?> getDirectReferencedTarget()
	{
		return null;
	}

	@Override
	public final Set<IGProp<?>> getDirectReferencedTargetSet()
	{
		Set<IGProp<?>> properties = null;
		ReferenceEntry[] entries = this.entries;

		if (entries != null)
			for (ReferenceEntry ref : entries)
			{
				FileURIPropCnr file = ref.getFile();

				if (file != null)
				{
					if (properties == null)
						properties = new LinkedHashSet<>();
					properties.add(file);
				}
			}

		// Returns null rather than an empty set when no entry has a file. A file referenced twice
		// appears once, with first-seen order kept.
		return properties;
	}

	private class ReferenceEntry implements IPropReference
	{
		private final int index;

		private PropReference reference;
		
		private String name;

		/**
		 * Identifies whether this reference is valid.
		 * <b>Note</b> that invalid doesn't mean that it has no reference.
		 */
		private boolean valid;

		private ReferenceEntry(String name, int index)
		{
			super();
			
			this.name = name;
			this.index = index;
			
			// The entry handles the events of its own reference.
			this.reference = new PropReference(AssetReferences.this, name, null, this);
		}

		private void resolve(boolean fireReferenceChanged, GEvent event)
		{
			PropReference reference = this.reference;

			if (reference != null)
			{
				// A nonzero result from resolve counts as found.
				if (reference.resolve(fireReferenceChanged, event) != 0)
					removeError();
				else
					addError("Reference '" + name + "' not found");
			}
		}

		private void addError(String error)
		{
			// Errors are keyed by the entry's index, so each entry holds at most one error and
			// removeError clears only its own.
			addPropError(new PropErrorItem(Integer.toString(index), error, 2));
		}

		private void removeError()
		{
			removePropError(Integer.toString(index));
		}

		private void dispose()
		{
			final PropReference reference;

			// The swap happens under the entry's lock, so the reference is disposed only once even
			// when dispose is called twice at the same time.
			synchronized (this)
			{
				reference = this.reference;

				this.reference = null;
			}

			if (reference != null)
				reference.dispose();
		}

		private FileURIPropCnr getFile()
		{
			PropReference reference = this.reference;

			if (reference != null)
			{
				GProp<?> referenced = reference.getProperty();

				// The resolved target is used only while valid and not disposed. Otherwise the
				// name is looked up again on every call.
				if (valid && referenced instanceof FileURIPropCnr && !referenced.isDisposed())
					return (FileURIPropCnr)referenced;
			}

			String name = this.name;

			if (name == null || name.isEmpty())
				return null;

			GProp<?> prop = getPropFromReference(name);

			return prop instanceof FileURIPropCnr ? (FileURIPropCnr)prop : null;
		}

		@Override
		public void onReferenceEvent(PropReference property, ReferenceChangeEvent event, GEvent evt)
		{
			String name = property.getName();

			switch (event)
			{
				case FOUND:
					valid = true;
					removeError();
					break;

				case FOUND_WRONG_CLASS:
					valid = false;
					addError("Invalid reference '" + name + "' type, must be Assets File");
					break;

				case BROKEN:
					valid = false;
					addError("Reference '" + name + "' not found");
					break;

				// When renamed or moved, the prop value needs to be set.
				case RENAMED:
				case MOVED:
					// The name is taken from the reference, so the stored value follows the
					// renamed or moved file.
					this.name = name;
					updatePropValue();
					break;

				case DISPOSED:
					valid = false;
					addError("Reference '" + name + "' not found, disposed");
					break;
			}
		}

		private void onTargetChanged(GProp<?> changed)
		{
			PropReference ref = reference;

			// The parent is told only when the changed property is this entry's own target.
			if (ref != null && ref.getProperty() == changed)
				fireChanged();
		}

		@Override
		public IRefType getReferenceType()
		{
			return RefType.AssetsFile;
		}

		@Override
		public boolean isReferenceValid(GProp<?> target)
		{
			return target instanceof FileURIPropCnr;
		}
	}
}
