package com.galvedor.prop.font;

import ua_parser.Client;

/**
 * Tells if a parsed user-agent is a given browser.
 */
@FunctionalInterface
public interface IDetectBrowserFontFormat
{
	/**
	 * Returns true if the parsed user-agent is the browser this detector looks for.
	 */
	boolean matches(Client client);
}
