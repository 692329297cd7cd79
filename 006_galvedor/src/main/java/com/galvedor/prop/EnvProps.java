package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.gyro.StatusBarConfig;

import java.util.Map;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * Environment variables: those of the server ({@link Atom#SERVER}, e.g. the Java system properties) and those given by the
 * client ({@link Atom#CLIENT}: user agent, device pixel ratio, language tag...).
 */
public class EnvProps extends PropCnr {

	/**
	 * Keys of the client environment map.
	 */
	private static final String USER_AGENT = "userAgent", DPR = "dpr", LANG = "lang";

	/**
	 * The last user agent string and its parse. Parsing runs again only when the string changes.
	 */
	private String parsedUserAgentString;
	private Client parsedUserAgent;

	public EnvProps() {
		super();
	}

	public EnvProps(Atom name) {
		super(name);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(new StringMapProp(Atom.SERVER));
		maybeAddProp(new StringMapProp(Atom.CLIENT));
	}

	/**
	 * The environment of the properties below is this one.
	 */
	@Override
	public EnvProps getEnvironment() {
		return this;
	}

	public StringMapProp getServerEnv() {
		return getProp(Atom.SERVER, StringMapProp.class);
	}

	public StringMapProp getClientEnv() {
		return getProp(Atom.CLIENT, StringMapProp.class);
	}

	/**
	 * Sets the status bar of the app's mobile clients (iiziRun): its style and background colour go to the client
	 * environment as "statusBar.style" and "statusBar.backgroundColor" (#rrggbb).
	 */
	public void configureStatusBar(StatusBarConfig config) {
		StringMapProp env = getClientEnv();
		try {
			env.put("statusBar.style", config.getStyle().name());
			// The mask keeps the low 24 bits and drops any alpha, e.g. 0xFF336699 gives "#336699".
			env.put("statusBar.backgroundColor", String.format("#%06x", config.getBackgroundColor() & 0xFFFFFF));
		} catch (PropException e) {
			ILog.SEVERE(getClass(), "Failed configuring the status bar", e);
		}
	}

	private String getClientValue(String key) {
		StringMapProp env = getClientEnv();
		Map<String, String> map = env != null ? env.getPropValue() : null;
		String value = map != null ? map.get(key) : null;
		// Blank values count as missing, and other values are returned trimmed.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/**
	 * Returns the device pixel ratio of the client.
	 * @return the ratio, 1 when unknown
	 */
	public double getDPR() {
		String s = getClientValue(DPR);
		if (s != null) {
			try {
				double dpr = Double.parseDouble(s);
				// Zero, negative, infinite and NaN values fall back to 1, since NaN > 0 is false.
				if (dpr > 0 && !Double.isInfinite(dpr))
					return dpr;
			} catch (NumberFormatException e) {
			}
		}
		return 1.0;
	}

	/**
	 * Returns the locale of the client, or the server's formatting locale when the client gave none.
	 */
	public LocaleInfo getLocale() {
		String tag = getClientValue(LANG);
		// Without a client language the server's formatting locale is used.
		return tag != null ? LocaleInfo.getLocaleInfo(tag) : LocaleInfo.getCurrent(false);
	}

	/**
	 * Returns the ISO 639 language code of the client, or of the server's display locale when the client gave none.
	 */
	public String getLanguageCode() {
		String tag = getClientValue(LANG);
		// Without a client language the server's display locale is used, unlike getLocale.
		return (tag != null ? LocaleInfo.getLocaleInfo(tag) : LocaleInfo.getCurrent(true)).getLanguageCode();
	}

	/**
	 * Returns the client's user agent, parsed; an unknown user agent gives a client of the family "Other".
	 */
	public Client getParsedUserAgent() {
		String ua = getClientValue(USER_AGENT);
		// A missing user agent is parsed as the empty string and cached like any other.
		if (ua == null)
			ua = "";
		// The lock keeps the cached string and its parse consistent with each other.
		synchronized (this) {
			if (parsedUserAgent == null || !ua.equals(parsedUserAgentString)) {
				parsedUserAgent = UserAgentParser.PARSER.parse(ua);
				parsedUserAgentString = ua;
			}
			return parsedUserAgent;
		}
	}

	/**
	 * Holder class: the parser is created on the first parse, not when EnvProps is loaded.
	 */
	private static final class UserAgentParser {
		static final Parser PARSER = new Parser();
	}
}
