/*
 * Exposes the package name as this plugin's identifier constant.
 */
package com.galvedor.ws;

public class WebServicePlugin {
	public static final String PLUGIN_ID = WebServicePlugin.class.getPackage().getName();
}
