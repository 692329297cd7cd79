package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;

import java.net.URL;

public class AssetReference extends FixedVirtualizedAbstractReference<FileURIPropCnr>
{
	/**
	 * The original file URL, null if not set
	 */
	private URL url;
	
	/**
	 * The client resource string set when the URL was resolved, null if not set
	 */
	private String resourceName;
	
	protected AssetReference()
	{}
	
	/**
	 * Creates a new asset resource reference.
	 * 
	 * @param parent the parent atom
	 */
	public AssetReference(Atom parent)
	{
		super(parent);
	}
	
	/**
	 * Creates a new asset resource reference to reference.
	 * 
	 * @param parent the parent atom
	 * @param reference initial reference string
	 */
	public AssetReference(Atom parent, String reference)
	{
		super(parent, reference);
	}
	
	@Override
	public void onEventSelf(GEvent event)
	{
		// Event 19: property value changed
		if (event.getEventID() == 19)
		{
			// If the source of the event is the target of the reference,
			// inform the listener and propagate the value change
			PropReference reference = this.reference;
			
			// This is an identity check against the referenced property, not an equality check.
			if (reference != null && reference.getProperty() == event.getSource())
			{
				notifyAssetReferenceChanged();
				
				// Propagate reference changed to child properties
				Object value = getPropValue();
				
				// Old and new values are the same object, so child properties are told to re-read
				// the value rather than handed a different one.
				onEvent(new PropValueEvent(this, value, value));
			}
		}
		else if (url == null)
			super.onEventSelf(event);
	}

	/**
	 * Sets the resolved URL, sets the {@link #fixedTarget} file resolved from the given URL.
	 * @param openURL
	 * @return the resolved FileURIPropCnr property
	 */
	public FileURIPropCnr setResolvedURL(URL openURL, long tlm, long tol)
	{
		this.url = openURL;

		fixedTarget = new FileURIPropCnr(Atom.FILENAME, openURL, tlm, tol);
		
		// The resource string is fixed here from the reference text, for example "lib:a.png"
		// becomes "lib$a.png", and is not updated if the reference changes later.
		resourceName = getReference().replace(':', '$');
		
		// The URL resolution counts as a success, so any earlier reference error is cleared.
		setPropError(null);
		
		return fixedTarget;
	}
	
	/**
	 * Returns the URL to the Resource File:
	 * <ul>
	 * <li> If a client resource URL was passed the URL is returned</li>
	 * <li> If a valid reference is available the URL is returned</li>
	 * <li>Otherwise null is returned</li>
	 * </ul>
	 * 
	 * @return the URL of the Resource File
	 */
	public URL getFileURL()
	{
		// A URL set by setResolvedURL takes precedence over looking up the target.
		if (url != null)
			return url;
		
		FileURIPropCnr file = getFileURIPropCnr();
		
		return file != null ? file.getURL() : null;
	}
	
	/**
	 * Returns the target FileURIPropCnr, null if not found.
	 * 
	 * @return the target FileURIPropCnr, null if not found
	 */
	public FileURIPropCnr getFileURIPropCnr()
	{
		return getTargetReference();
	}

	/**
	 * Returns the FileURIPropCnr, based on the referenced string, null if not found.
	 * 
	 * @param relativeProp the property to use as a relative reference
	 * @return the target FileURIPropCnr, null if not found
	 */
	public FileURIPropCnr getFileURIPropCnr(GProp<?> relativeProp)
	{
		return getTargetReference(relativeProp);
	}

	@Override
	protected void informResolved()
	{
		notifyAssetReferenceChanged();
	}

	@Override
	protected void informError()
	{
		notifyAssetReferenceChanged();
	}

	@Override
	protected void informClearError()
	{
		notifyAssetReferenceChanged();
	}
	
	/**
	 * Resolution, error and error-clear all end here, and nothing happens unless the parent
	 * implements IAssetReferenceListener.
	 */
	private void notifyAssetReferenceChanged()
	{
		PropCnr parent = getParent();
		
		if (parent instanceof IAssetReferenceListener)
			((IAssetReferenceListener)parent).onAssetReferenceChanged(this);
	}
	
	@Override
	public IPropReference.IRefType getReferenceType()
	{
		return IPropReference.RefType.AssetFile;
	}

	@Override
	public Class<FileURIPropCnr> getPropertyClass()
	{
		return FileURIPropCnr.class;
	}

	@Override
	public boolean isReferenceValid(GProp<?> target)
	{
		return target instanceof FileURIPropCnr;
	}

	@Override
	protected String validateReferenceScope(FileURIPropCnr target)
	{
		// A null result means the target is in scope, and any other value is the error message.
		return target.isAssetFile() ? null : "File is not in Assets folder";
	}
	
	/**
	 * Returns the client resource string of this asset reference.
	 * <ul>
	 * <li>If this Asset Reference was set using a URL, the resource string set is returned.</li>
	 * <li>Otherwise the {@link GProp#getReferencePropName() referenced name} of the target file
	 * with ':' replaced by '$' is returned, or null if there is no target.</li>
	 * </ul>
	 *
	 * @return the client resource string
	 */
	public String getClientResourceString()
	{
		if (resourceName != null)
			return resourceName;
		
		String name = null;
		FileURIPropCnr file = getTargetReference();
		
		if (file != null)
			name = file.getReferencePropName().replace(':', '$');

		return name;
	}
}
