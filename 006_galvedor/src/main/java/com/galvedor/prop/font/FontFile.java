/*
 * Represents one font file of a family, with its format attribute and an asset reference to the
 * actual file resource. When written to a SendTransaction, the parent FontFiles writes its shared
 * header first, and this file appends its name, format type and, when caching is on, size and
 * modification time. Preload resources are built lazily from the asset reference's target and
 * cached. Asset reference changes are forwarded as a value event to the nearest FileURIPropCnr
 * ancestor.
 */
package com.galvedor.prop.font;

import com.galvedor.ILog;
import com.galvedor.SendTransaction;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.IAssetReferenceListener;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;

/**
 * Font file.
 */
public class FontFile extends PropCnr implements IAssetReferenceListener
{
	/** The Format feature attribute. */
	public static final String FORMAT = "format";
	/** The query subordinate part. */
	public static final String QUERY = "query";
	/**
	 * Lazily built preload list; stays null while the target is unresolved, so building is retried
	 * on later calls.
	 */
	private PreloadClientCacheResource[] preloadResources;

	public FontFile()
	{
	}

	public FontFile(Atom atom)
	{
		super(atom);
	}

	public AssetReference getAssetReference()
	{
		// May be null when no filename child is present; callers check for this.
		return getProp(Atom.FILENAME, AssetReference.class);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference sender)
	{
		PropCnr ancestor = this;
		for (;;)
		{
			// The walk starts at the parent and ends silently at the root when no FileURIPropCnr
			// ancestor exists.
			if ((ancestor = ancestor.getParent()) == null)
				break;
			if (ancestor instanceof FileURIPropCnr)
			{
				Object value = sender.getPropValue();
				// Old and new values are the same current value, so the ancestor is only told to
				// re-evaluate the reference.
				ancestor.onEvent(new PropValueEvent(sender, value, value));	
				break;
			}
		}
	}

	/**
	 * Returns the font format of this file.
	 * @return member of FontFormat.
	 */
	public FontFormat getFormat()
	{
		int f = getInt(FORMAT);
		// Values of zero or below give UNDEFINED, as do values past the last constant; a stored 2
		// gives the third FontFormat constant.
		if (f <= 0)
			return FontFormat.UNDEFINED;
		FontFormat[] fontFormats = FontFormat.values();
		return f < fontFormats.length ? fontFormats[f] : FontFormat.UNDEFINED;
	}

	/**
	 * Returns the subordinate query part or <code>null</code> if did not
	 * find or this property was not get yet.
	 */
	public String getQuertPart()
	{
		return getString(QUERY);
	}

	public String getClientResourceString()
	{
		AssetReference saf = getAssetReference();
		return saf != null ? saf.getClientResourceString() : null;
	}

	/**
	 * Returns the parent FontFamily property value.
	 */
	public String getFontFamily()
	{
		PropCnr pc = getParent();
		return pc instanceof FontFiles ? ((FontFiles) pc).getFontFamily() : FontFiles.UNDEFINED;
	}

	/**
	 * Writes font data to SendTransaction
	 * @param tx the SendTransaction to write to.
	 */
	public void appendFontData(SendTransaction tx)
	{
		// The parent header is written first, and its result decides whether size and time fields
		// follow below.
		boolean cacheOperated = ((FontFiles) getParent(FontFiles.class)).appendCacheData(tx);
		String notFoundMessage = null;
		String fileName = "";
		String fileSizeString = "";
		String timeSeconds = "";
		AssetReference saf = getAssetReference();
		if (saf != null)
		{
			FileURIPropCnr refProp = saf.getTargetReference();
			if (refProp != null)
			{
				// Colons in the reference name are replaced by dollar signs.
				fileName = refProp.getReferencePropName().replace(':', '$'); // 0
				long modificationTime = refProp.getModificationTime();
				if (modificationTime > 0)
				{
					// Milliseconds are converted to whole seconds, so 1500 becomes "1"; size is
					// only checked when the time is valid.
					timeSeconds = Long.toString(modificationTime / 1000);
					long size = refProp.getSize();
					if (size >= 0)
						fileSizeString = Long.toString(size);
					else
						notFoundMessage = "resource not found (file size): " + refProp.getURL();
				}
				else
					notFoundMessage = "resource not found (last modification time): " + refProp.getURL();
			}
			else
				notFoundMessage = "asset reference not found: " + saf.getReference();
		}
		else
			notFoundMessage = "asset reference undefined";
		// File name and format are always written, as empty strings if unresolved, keeping the
		// field order fixed for the reader.
		tx.appendString(fileName);
		FontFormat ff = getFormat();
		tx.appendString(ff != FontFormat.UNDEFINED ? ff.type : ""); // 1
		if (cacheOperated)
		{
			tx.appendString(fileSizeString); // 2
			tx.appendString(timeSeconds); // 3
		}
		// The warning is logged after the data is written, so a missing resource still produces a
		// complete record.
		if (notFoundMessage != null)
			ILog.WARNING(getClass(), "Font '" + getFontFamily() + "' in " + getReferencePropName() + " file resource: " + notFoundMessage);
	}

	public PreloadClientCacheResource[] getPreloadClientCacheResources()
	{
		PreloadClientCacheResource[] ret;
		if ((ret = preloadResources) == null)
		{
			AssetReference saf = getAssetReference();
			if (saf != null)
			{
				FileURIPropCnr refProp = saf.getTargetReference();
				// Uses the same validity checks as appendFontData, so only resolvable files are
				// offered for preloading.
				if (refProp != null && refProp.getSize() >= 0 && refProp.getModificationTime() > 0)
					preloadResources = ret = new PreloadClientCacheResource[]
					{
							new FontFilePreloadClientCacheResource(saf, refProp)
					};
			}
		}
		// Returns null when no valid target exists.
		return ret;
	}
}
