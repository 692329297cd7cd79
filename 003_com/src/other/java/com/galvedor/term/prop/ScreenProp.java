/*
 * Describes one host screen as a property container with identifications, fields and actions as
 * predefined children. Its popup flag and size are cached from its own properties. The cache is
 * filled lazily by updateCachedValues, which every accessor calls, and is rebuilt on a clear-cache
 * event. Matching compares the cached geometry with a HostScreen and then asks the identifications
 * to match at an offset: the origin for a full screen, or the popup rectangle's corner. Screens
 * sort by geometry, then by reference name, and join a virtual space through a VSParticipant
 * child.
 */
package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.Utilities;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.HostScreen;

public class ScreenProp extends PropCnr implements IVSParticipant, Comparable<ScreenProp>
{
	public static final ScreenProp[] EMPTY_ARRAY = new ScreenProp[0];

	// Predefined members
	protected ScreenIdentificationsProp identifications;
	protected ScreenFieldsProp fields;
	protected ScreenActionsProp actions;

	// Caching members
	//
	// True if screen is a popup screen
	private boolean popup;

	// Cached from predefined props
	private int width;
	private int height;

	/**
	 * False until the first update and again after a clear-cache event. While false, popup, width
	 * and height are not yet meaningful.
	 */
	private boolean cachedValuesValid;

	public ScreenProp()
	{
	}

	public ScreenProp(Atom propName)
	{
		super(propName);
	}

/* Predefined method overrides */
	@Override
	protected void addPredefinedProps() throws PropException
	{
		super.addPredefinedProps();
		addPredefinedPropsImpl();
	}

	protected void addPredefinedPropsImpl() throws PropException
	{
		identifications = maybeAddProp(new ScreenIdentificationsProp(Atom.IDS));
		fields = maybeAddProp(new ScreenFieldsProp(Atom.FIELDS));
		actions = maybeAddProp(new ScreenActionsProp(Atom.ACTIONS));
	}

	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();
		// Rebinds the three child fields to whatever props are present under their names.
		identifications = getProp(Atom.IDS, ScreenIdentificationsProp.class);
		fields = getProp(Atom.FIELDS, ScreenFieldsProp.class);
		actions = getProp(Atom.ACTIONS, ScreenActionsProp.class);
	}

	public String getScreenName()
	{
		PropCnr parentReference = getParent();
		// A screen held directly in a file container takes the file container's name.
		if (parentReference instanceof FileURIPropCnr)
			return parentReference.getPropName();

		return getPropName();
	}

	public boolean hasVirtualSpaceConnection()
	{
		return getVSParticipant() != null;
	}

	/* IVSParticipant implementation */
	@Override
	public VSParticipant getVSReference(Atom propName)
	{
		return getVSParticipant();
	}

	@Override
	public VSParticipant createVSReference(Atom propName, PropCnr[] referencedProps)
	{
		// Writes this screen into slot 0 of the caller's array, so the array needs at least one
		// element.
		referencedProps[0] = this;
		return new VSParticipant(Atom.VIRTUALSPACE);
	}

	public VSParticipant getVSParticipant()
	{
		return (VSParticipant) getProp(Atom.VIRTUALSPACE);
	}

	@Override
	public VirtualSpace getVirtualSpace()
	{
		VSParticipant p = getVSParticipant();
		return p != null ? p.getVirtualSpace() : null;
	}

	@Override
	public String getParticipantDescription()
	{
		// Falls back to "n/a" here, while getDescription returns the raw value.
		return getString(Atom.DESCR, "n/a");
	}

	@Override
	public String getParticipantType()
	{
		return "Screen";
	}

	@Override
	public boolean isPrimaryParticipant()
	{
		return getBool(Atom.PRIMARY, true);
	}

	public String getDescription()
	{
		return getString(Atom.DESCR);
	}

	@Override
	public PropCnr getPropBaseReference()
	{
		return getFields();
	}

	public ScreenIdentificationsProp getIdentifications()
	{
		updateCachedValues();
		return identifications;
	}

	public ScreenFieldsProp getFields()
	{
		updateCachedValues();
		return fields;
	}

	public ScreenActionsProp getActions()
	{
		updateCachedValues();
		return actions;
	}

	@Override
	public void onEventSelf(GEvent evs)
	{
		super.onEventSelf(evs);
		if (evs.isClearCacheEvent())
		{
			// Invalidates and then refreshes at once, so the child caches are rebuilt too.
			cachedValuesValid = false;
			updateCachedValues();
		}
	}

	protected void updateCachedValues()
	{
		if (cachedValuesValid)
			return;

		// Update cached values
		this.popup = getBool(Atom.POPUP);
		this.width = getInt(Atom.WIDTH);
		this.height = getInt(Atom.HEIGHT);

		// Must be set before the getters below, because each calls updateCachedValues again. With
		// the flag still false those calls would recurse without end.
		cachedValuesValid = true;

		ScreenIdentificationsProp identificationUnitsProp = getIdentifications();
		if (identificationUnitsProp != null)
			identificationUnitsProp.updateCachedValues();

		ScreenFieldsProp screenFieldsProp = getFields();
		if (screenFieldsProp != null)
			screenFieldsProp.updateCachedValues();

		ScreenActionsProp screenActionUnitsProp = getActions();
		if (screenActionUnitsProp != null)
			screenActionUnitsProp.updateCachedValues();
	}

	public ScreenFieldProp getField(String fieldName)
	{
		return getFields().getField(fieldName);
	}

	public boolean isPopup()
	{
		updateCachedValues();
		return this.popup;
	}

	public int getWidth()
	{
		updateCachedValues();
		return this.width;
	}

	public int getHeight()
	{
		updateCachedValues();
		return this.height;
	}

	/**
	 * Checks whether this screen matches the ones on the terminal
	 *
	 * @param hostScreen
	 *            terminal screen to match
	 * @return true if screen matches otherwise false
	 */
	public boolean isMatching(HostScreen hostScreen)
	{
		updateCachedValues();
		// Popup screens match any popup window of exactly their size. For a 40x10 screen and a
		// popup rectangle of 40x10 at (20,5), the identifications are checked at offset (20,5).
		if (this.popup)
		{
			// Try all popups present, if found any check identifications and return true
			for (Rect popupRect : hostScreen.getPopupWindows())
			{
				if (popupRect.cx == this.width && popupRect.cy == this.height
					&& getIdentifications().areMatching(hostScreen, popupRect.x, popupRect.y))
					return true;
			}
		}
		else if (this.width == hostScreen.getWidth() && this.height == hostScreen.getHeight())
		{
			// This is a non-popup screen, check if sizes match, if so.. check identifications
			return getIdentifications().areMatching(hostScreen, 0, 0);
		}

		// No match
		return false;
	}

	public int getMatchingPopup(HostScreen hostScreen)
	{
		updateCachedValues();
		if (this.popup)
		{
			// The index is the position in getPopupWindows order. The method gives -1 for a
			// non-popup screen or when no popup window matches.
			int popupIndex = 0;
			for (Rect popupRect : hostScreen.getPopupWindows())
			{
				if (popupRect.cx == this.width && popupRect.cy == this.height
					&& getIdentifications().areMatching(hostScreen, popupRect.x, popupRect.y))
					return popupIndex;
				++popupIndex;
			}
		}
		return -1;
	}

	/**
	 * Checks whether this screen matches the ones on the terminal
	 *
	 * @param hostScreen
	 *            terminal screen to match
	 * @param popupRect
	 *            rect identifying popup or null
	 * @return true if screen matches otherwise false
	 */
	public boolean isMatching(HostScreen hostScreen, Rect popupRect)
	{
		updateCachedValues();
		// A rectangle can only match a popup screen, and no rectangle can only match a full
		// screen.
		if (popupRect != null)
		{
			return this.popup &&
				popupRect.cx == this.width && popupRect.cy == this.height &&
				getIdentifications().areMatching(hostScreen, popupRect.x, popupRect.y);
		}

		return !this.popup
			&& this.width == hostScreen.getWidth()
			&& this.height == hostScreen.getHeight()
			&& getIdentifications().areMatching(hostScreen, 0, 0);
	}

	boolean matchesAt(HostScreen hostScreen, int left, int top)
	{
		updateCachedValues();
		return getIdentifications().areMatching(hostScreen, left, top);
	}

	@Override
	public int compareTo(ScreenProp rhsScreenProp)
	{
		int cmp = compareGeometry(rhsScreenProp);
		// Equal geometry is broken by collator order of reference names, so distinct names give a
		// stable total order.
		if (cmp == 0)
			cmp = Utilities.COLLATOR.compare(getReferencePropName(), rhsScreenProp.getReferencePropName());
		return cmp;
	}

	/**
	 * Compares geometry (popup, width, height, identifications)
	 *
	 * @param rhsScreenProp
	 *            screen to compare with
	 * @return negative, zero or positive like a comparator
	 */
	int compareGeometry(ScreenProp rhsScreenProp)
	{
		updateCachedValues();
		rhsScreenProp.updateCachedValues();

		// Popups sort after non-popups
		if (this.popup != rhsScreenProp.popup)
			return this.popup ? 1 : -1;

		// Compare sizes
		int cmp = this.width - rhsScreenProp.width;
		if (cmp == 0)
		{
			cmp = this.height - rhsScreenProp.height;
			if (cmp == 0)
			{
				final ScreenIdentificationProp[] thisIdentifications = getIdentifications().getIdentifications();
				final ScreenIdentificationProp[] rhsIdentifications = rhsScreenProp.getIdentifications().getIdentifications();
				final int len = thisIdentifications.length;
				// A screen with fewer identifications sorts first. With equal counts, pairs are
				// compared in order until one differs.
				cmp = len - rhsIdentifications.length;
				for (int i = 0; i < len && cmp == 0; ++i)
					cmp = thisIdentifications[i].compareTo(rhsIdentifications[i]);
			}
		}
		return cmp;
	}

	public boolean equalsIdentification(ScreenProp rhsScreenProp)
	{
		// Compares geometry and identifications only, ignoring names.
		return compareGeometry(rhsScreenProp) == 0;
	}

	boolean hasIdentifications()
	{
		return getIdentifications().hasIdentifications();
	}

	void appendDescription(final StringBuilder sb)
	{
		if (this.popup)
			sb.append("popup ");
		// Popup and size are read from the cache before anything here triggers an update, so they
		// show the last cached values.
		sb.append("size ").append(this.width).append(',').append(this.height).append(" X,Y-width,height");
		for (ScreenIdentificationProp iu : getIdentifications().getIdentifications())
			sb.append(String.format(" [%03d,%02d-%03d,%02d]", iu.getX() + 1, iu.getY() + 1, iu.getCX(), iu.getCY()));
	}

	String buildMatchString(final StringBuilder sb)
	{
		// Clears the caller's builder first so one builder can be reused across screens. The
		// result joins the identification match strings in order.
		sb.setLength(0);
		for (ScreenIdentificationProp iu : getIdentifications().getIdentifications())
			sb.append(iu.getMatchString());
		return sb.toString();
	}

	/**
	 * Populates the virtual space with screen fields
	 *
	 * @return sum of the counts returned by the screen fields
	 */
	public int populateVirtualSpace(HostScreen hostScreen, boolean doUpdate)
	{
		int participantCount = 0;
		ScreenFieldProp[] screenFields = getFields().getFields();
		for (ScreenFieldProp sfu : screenFields)
			participantCount += sfu.populateVirtualSpace(hostScreen, doUpdate);
		return participantCount;
	}

	@Override
	public void onVirtualSpaceVirtualized(IAppSessionGyro appSession, VirtualSpace vs)
	{
    }
}
