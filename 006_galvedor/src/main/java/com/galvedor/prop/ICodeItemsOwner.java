package com.galvedor.prop;

/**
 * The owner of a {@link CodeItemArrayProp}.
 */
public interface ICodeItemsOwner {

	/**
	 * Returns the selection kept by the owner, adjusted when items are inserted, removed or sorted.
	 * @return the selection support, or null if the owner has no selection
	 */
	ICodeItemsOwnerSelectionSupport getSelectionSupport();
}
