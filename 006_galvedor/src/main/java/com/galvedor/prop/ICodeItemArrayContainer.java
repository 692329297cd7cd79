/*
 * Declares a mutable list of code items addressed by index, read as ICodeItem objects or as
 * KStrings, with add, insert, replace, remove and locale-based sort operations. Because it extends
 * IKStringArrayContainer, it also reports whether HTML KStrings are supported.
 */
package com.galvedor.prop;

import com.galvedor.text.KString;

import java.util.Collection;
import java.util.Locale;

/**
 * A list of code items.
 */
public interface ICodeItemArrayContainer extends IKStringArrayContainer {

	int getItemCount();

	ICodeItem[] getItems();

	KString[] getItemsAsKStrings();

	ICodeItem getItem(int index);

	int getItemIndex(ICodeItem item);

	void sortItems(Locale locale, boolean toUpperCase);

	void addItem(ICodeItem item);

	void addItems(ICodeItem... items);

	void addItems(Collection<ICodeItem> items);

	void addItems(String... stringItems);

	void addItems(KString... stringItems);

	void insertItem(ICodeItem item, int beforeIndex);

	ICodeItem setItem(ICodeItem item, int index);

	ICodeItem removeItem(int index);

	/**
	 * The remove-by-value forms return an int, unlike removeItem(int), which returns the removed
	 * item.
	 */
	int removeItem(ICodeItem atItem);

	int removeItem(String atItem);

	int removeItem(KString atItem);

	void removeAllItems(boolean keepSelection);
}
