/*
 * Preload resource for a font file whose size and modification time are read live from the target
 * file reference given at construction.
 */
package com.galvedor.prop.font;

import com.galvedor.prop.AssetReference;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.PreloadClientCacheResource;

/**
 * Font file preload resource.
 */
public class FontFilePreloadClientCacheResource extends PreloadClientCacheResource
{
	private FileURIPropCnr targetReference;

	public FontFilePreloadClientCacheResource(AssetReference saf, FileURIPropCnr refProp)
	{
		super(saf.getParent(), saf.getClientResourceString());
		this.targetReference = refProp;
		// The check runs after assignment and only with assertions enabled.
		assert refProp != null : "FileURIPropCnr is null";
	}

	@Override
	public long getSize()
	{
		return targetReference.getSize();
	}

	@Override
	public long getModificationTime()
	{
		return targetReference.getModificationTime();
	}
}
