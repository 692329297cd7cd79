package com.galvedor.prop;

/**
 * A container that decides how its KString children are sent to the client.
 */
public interface IKStringPropOwner {

	/**
	 * Tells if the children send KStrings as HTML.
	 * @return true for HTML, false for plain text
	 */
	boolean doSendHTML();
}
