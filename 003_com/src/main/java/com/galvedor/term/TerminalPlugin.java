/*
 * Exposes this class's package name as the plugin identifier.
 */
package com.galvedor.term;

public class TerminalPlugin {

    public static final String PLUGIN_ID = TerminalPlugin.class
            .getPackage().getName();
}
