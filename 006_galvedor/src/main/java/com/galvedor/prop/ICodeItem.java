package com.galvedor.prop;

import com.galvedor.text.KString;

/**
 * An item of a code list: a text (String or KString) with an optional code.
 */
public interface ICodeItem {

	/**
	 * A shared zero-length array, returned instead of allocating a new one.
	 */
	ICodeItem[] EMPTY = new ICodeItem[0];

	boolean hasCode();

	boolean isKString();

	String getCode();

	String getString();

	KString getKString();

	/**
	 * Returns the text.
	 * @return a String or a KString
	 */
	Object getValue();
}
