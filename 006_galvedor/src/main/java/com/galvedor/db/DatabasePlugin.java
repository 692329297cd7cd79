/*
 * Exposes the name of its own package as the plugin identifier.
 */
package com.galvedor.db;

public class DatabasePlugin
{
	public static final String				PLUGIN_ID = DatabasePlugin.class.getPackage().getName();
}
