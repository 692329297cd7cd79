/*
 * Gives typed access to three boolean switches in the module settings container named by NAME.
 * Pop-up window recognition and the binary match method default to true when unset, while
 * stop-at-first-match is read through getBool without a default. Each setter writes its value back
 * and returns whatever setBool returns.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropException;
import com.galvedor.prop.SettingsPropCnr;

/**
 * Terminal model settings
 */
public class TerminalModelSettings
{
    public static final String NAME = "$TerminalSettings";

    private final SettingsPropCnr settings;

    public TerminalModelSettings( final ModuleProjectSettings moduleSettings )
        throws PropException
    {
        // The container is looked up once here, and getSettings may throw PropException.
        this.settings = moduleSettings.getSettings( NAME );
    }

    public boolean usePopupWindowRecognition()
    {
        return this.settings.getBool( "usePopupWindowRecognition", true );
    }

    public boolean setPopupWindowRecognition( final boolean popupRecognition )
    {
        return this.settings.setBool( "usePopupWindowRecognition", popupRecognition );
    }

    public boolean useBinaryMatchMethod()
    {
        return this.settings.getBool( "useBinaryMatchMethod", true );
    }

    public boolean setBinaryMatchMethod( final boolean binarySearch )
    {
        return this.settings.setBool( "useBinaryMatchMethod", binarySearch );
    }

    public boolean doStopAtFirstMatch()
    {
        return this.settings.getBool( "doStopAtFirstMatch" );
    }

    public boolean setStopAtFirstMatch( final boolean stopAtFirstMatch )
    {
        return this.settings.setBool( "doStopAtFirstMatch", stopAtFirstMatch );
    }
}
