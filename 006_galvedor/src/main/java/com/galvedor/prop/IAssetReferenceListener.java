package com.galvedor.prop;

/**
 * A container told when the state of a child {@link AssetReference} changes.
 */
public interface IAssetReferenceListener {

	/**
	 * The sender is the child reference whose state changed.
	 */
	void onAssetReferenceChanged(AssetReference sender);
}
