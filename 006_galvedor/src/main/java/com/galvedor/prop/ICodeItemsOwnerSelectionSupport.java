package com.galvedor.prop;

/**
 * The single selection of a code item owner.
 */
public interface ICodeItemsOwnerSelectionSupport {

	/**
	 * Returns the selected index.
	 * @return the index, or -1 if none
	 */
	int getSelectedIndex();

	/**
	 * Selects the item at the given index.
	 */
	void setSelection(int index);

	/**
	 * Afterwards getSelectedIndex returns -1.
	 */
	void clearSelection();
}
