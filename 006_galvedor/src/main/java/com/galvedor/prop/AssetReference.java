package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;

import java.net.URL;

/**
 * Asset Reference Property class.
 * 
 */
public class AssetReference extends FixedVirtualizedAbstractReference<FileURIPropCnr> {

	// -------------------------------------------------------------------------------------------

	/** Resolved file URL. */
	private URL fileURL;

	/** Client Side Resource String. */
	private String clientResourceString;

	// -------------------------------------------------------------------------------------------
	// constructors

	/**
	 * Constructor for clone.
	 */
	protected AssetReference() {
	}

	/**
	 * Constructor for new instance.
	 * 
	 * @param atom
	 *            Predefined atom representing property name.
	 */
	public AssetReference(Atom atom) {
		super(atom);
	}

	/**
	 * Constructor for new instance.
	 * 
	 * @param atom
	 *            Predefined atom representing property name.
	 * @param value
	 *            Reference reference name, Prop Path.
	 */
	public AssetReference(Atom atom, String value) {
		super(atom, value);
	}

	// -------------------------------------------------------------------------------------------
	// Reference Listener

	/**
	 * Processes enqueued Property Events for this object and its sub-objects. This should be overridden to handle other types of events, as it allows
	 * users to stop event processing just by not calling the super implementation.
	 * 
	 * @param propEvent
	 *            Event to process.
	 */
	@Override
	public void onEventSelf(GEvent propEvent) {
		// Only events whose source is the resolved target are handled. They are passed on as a
		// PropValueEvent with the same old and new value, so listeners get a change event although
		// the value is unchanged.
		if (propEvent.getEventID() == 19) {
			PropReference ref = reference;
			if (ref != null && ref.getProperty() == propEvent.getSource()) {
				notifyParentListener();
				Object value = getPropValue();
				onEvent(new PropValueEvent(this, value, value));
			}
		} else if (fileURL == null) {
			super.onEventSelf(propEvent);
		}
	}

	/**
	 * Assigns target FileURIPropCnr prop.
	 * 
	 * @param fileURL
	 *            File URL.
	 * @param fileSize
	 *            File size.
	 * @param fileModificationDate
	 *            File time modified date.
	 * @return Fixed Target.
	 */
	public FileURIPropCnr setResolvedURL(URL fileURL, long fileSize, long fileModificationDate) {
		// fileURL is set first; from then on onEventSelf() skips the base event handling.
		this.fileURL = fileURL;
		fixedTarget = new FileURIPropCnr(Atom.FILENAME, fileURL, fileSize, fileModificationDate);

		// Every ':' is replaced with '$', e.g. "proj:img/a.png" becomes "proj$img/a.png".
		clientResourceString = getReference().replace(':', '$');

		// Clear any property error.
		setPropError(null);
		return fixedTarget;
	}

	/**
	 * @return FileURIPropCnr URL.
	 */
	public URL getFileURL() {
		// A URL from setResolvedURL() wins. Otherwise the target is looked up, which may resolve
		// the reference.
		if (fileURL != null) {
			return fileURL;
		}
		FileURIPropCnr prop = getFileURIPropCnr();
		return prop != null ? prop.getURL() : null;
	}

	/**
	 * @return FileURIPropCnr Prop.
	 */
	public FileURIPropCnr getFileURIPropCnr() {
		return getTargetReference();
	}

	/**
	 * @return FileURIPropCnr Prop.
	 */
	public FileURIPropCnr getFileURIPropCnr(GProp<?> other) {
		return getTargetReference(other);
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * Fires event.
	 * 
	 * @see FixedVirtualizedAbstractReference#informResolved()
	 */
	@Override
	protected void informResolved() {
		notifyParentListener();
	}

	/**
	 * Fires error event.
	 * 
	 * @see FixedVirtualizedAbstractReference#informError()
	 */
	@Override
	protected void informError() {
		notifyParentListener();
	}

	/**
	 * Fires clear error event.
	 * 
	 * @see FixedVirtualizedAbstractReference#informClearError()
	 */
	@Override
	protected void informClearError() {
		notifyParentListener();
	}

	/**
	 * Notifies Parent Listener.
	 */
	private void notifyParentListener() {
		PropCnr parent = getParent();
		// Only a parent implementing IAssetReferenceListener is notified.
		if (parent instanceof IAssetReferenceListener) {
			((IAssetReferenceListener) parent).onAssetReferenceChanged(this);
		}
	}

	// -------------------------------------------------------------------------------------------
	// IPropReference implementation

	/**
	 * @return <code>IRefType.AssetFile</code>
	 * @see com.galvedor.prop.IPropReference#getReferenceType()
	 */
	@Override
	public IRefType getReferenceType() {
		return RefType.AssetFile;
	}

	/**
	 * Its reference property class, based on getReferenceType().
	 * 
	 * @return GProp class.
	 */
	@Override
	public Class<FileURIPropCnr> getPropertyClass() {
		return FileURIPropCnr.class;
	}

	/**
	 * Checks if the resolved object is a legal value for this property.
	 * 
	 * @param prop
	 *            GProp object to check.
	 * @return True if object is a legal value for this property, else false.
	 */
	@Override
	public boolean isReferenceValid(GProp<?> prop) {
		return prop instanceof FileURIPropCnr;
	}

	/**
	 * Validates the class (Atom) and the scope, where the file is located.
	 * 
	 * @param cnr
	 *            Prop Cnr target.
	 * @return Error status message, if any, else null.
	 * @see AbstractReference#validateReferenceScope(IPropCnr)
	 */
	@Override
	protected String validateReferenceScope(FileURIPropCnr cnr) {
		return cnr.isAssetFile() ? null : "File is not in Assets folder";
	}

	/**
	 * Gets client side resource reference.
	 * 
	 * @return Client side resource reference.
	 */
	public String getClientResourceString() {
		// Only the value from setResolvedURL() is cached. Otherwise the string is recomputed from
		// the target on each call, and is null while no target is found.
		if (clientResourceString != null) {
			return clientResourceString;
		}

		String resRef = null;
		FileURIPropCnr propCnr = getTargetReference();
		if (propCnr != null) {
			resRef = propCnr.getReferencePropName().replace(':', '$');
		}
		return resRef;
	}
}
