package com.galvedor.term.prop;

import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropException;
import com.galvedor.prop.SettingsPropCnr;

/**
 * Terminal model options and settings.
 * <p>
 * <ul>
 * <li>usePopupWindowRecognition - <b>true</b> when popup window recognition is enabled.</li>
 * <li>useBinaryMatchMethod - <b>true</b> when binary match method is to be used.</li>
 * <li>doStopAtFirstMatch - <b>true</b> when model processing should stop at first match.</li>
 * </ul>
 */
public class TerminalModelSettings
{
	private static final String PROP_POPUP_WINDOW_RECOGNITION = "usePopupWindowRecognition";
	/**
	 * Popup window recognition and the binary match method both default to on when unset.
	 */
	private static final boolean PROP_POPUP_WINDOW_RECOGNITION_DEFAULT = true;

	private static final String PROP_BINARY_MATCH_METHOD = "useBinaryMatchMethod";
	private static final boolean PROP_BINARY_MATCH_METHOD_DEFAULT = true;

	/**
	 * There is no default constant here; unlike the two settings above, this one is read without
	 * an explicit default.
	 */
	private static final String PROP_STOP_AT_FIRST_MATCH = "doStopAtFirstMatch";

	public static final String NAME = "$TerminalSettings";

	private final SettingsPropCnr settings;

	public TerminalModelSettings(final ModuleProjectSettings moduleSettings) throws PropException
	{
		// Reads the settings container stored under NAME in the module settings. Lookup failures
		// surface as PropException from the constructor.
		this.settings = moduleSettings.getSettings(NAME);
	}

	public boolean usePopupWindowRecognition()
	{
		return this.settings.getBool(PROP_POPUP_WINDOW_RECOGNITION, PROP_POPUP_WINDOW_RECOGNITION_DEFAULT);
	}

	public boolean setPopupWindowRecognition(final boolean value)
	{
		return this.settings.setBool(PROP_POPUP_WINDOW_RECOGNITION, value);
	}

	public boolean useBinaryMatchMethod()
	{
		return this.settings.getBool(PROP_BINARY_MATCH_METHOD, PROP_BINARY_MATCH_METHOD_DEFAULT);
	}

	public boolean setBinaryMatchMethod(final boolean value)
	{
		return this.settings.setBool(PROP_BINARY_MATCH_METHOD, value);
	}

	public boolean doStopAtFirstMatch()
	{
		return this.settings.getBool(PROP_STOP_AT_FIRST_MATCH);
	}

	public boolean setStopAtFirstMatch(final boolean value)
	{
		return this.settings.setBool(PROP_STOP_AT_FIRST_MATCH, value);
	}
}
