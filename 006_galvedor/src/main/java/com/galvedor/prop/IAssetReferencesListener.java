package com.galvedor.prop;

/**
 * A container told when the state of a child {@link AssetReferences} changes.
 */
public interface IAssetReferencesListener {

	/**
	 * The sender is the child references property whose state changed.
	 */
	void onAssetReferenceChanged(AssetReferences sender);
}
