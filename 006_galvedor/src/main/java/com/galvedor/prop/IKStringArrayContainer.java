package com.galvedor.prop;

/**
 * A container of KString items.
 */
public interface IKStringArrayContainer {

	/**
	 * Tells if items may be KStrings holding HTML.
	 */
	boolean isHTMLKStringSupported();
}
