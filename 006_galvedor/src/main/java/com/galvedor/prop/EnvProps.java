package com.galvedor.prop;

import com.galvedor.LocaleInfo;

import java.util.Map;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * Environment variables: those of the server ({@link Atom#SERVER}, e.g. the Java system properties) and those given by the
 * client ({@link Atom#CLIENT}: user agent, device pixel ratio, language tag...).
 */
public class EnvProps extends PropCnr {

	private static final String USER_AGENT = "userAgent", DPR = "dpr", LANG = "lang";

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

	private String getClientValue(String key) {
		StringMapProp env = getClientEnv();
		Map<String, String> map = env != null ? env.getPropValue() : null;
		String value = map != null ? map.get(key) : null;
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
		return tag != null ? LocaleInfo.getLocaleInfo(tag) : LocaleInfo.getCurrent(false);
	}

	/**
	 * Returns the ISO 639 language code of the client, or of the server's display locale when the client gave none.
	 */
	public String getLanguageCode() {
		String tag = getClientValue(LANG);
		return (tag != null ? LocaleInfo.getLocaleInfo(tag) : LocaleInfo.getCurrent(true)).getLanguageCode();
	}

	/**
	 * Returns the client's user agent, parsed; an unknown user agent gives a client of the family "Other".
	 */
	public Client getParsedUserAgent() {
		String ua = getClientValue(USER_AGENT);
		if (ua == null)
			ua = "";
		synchronized (this) {
			if (parsedUserAgent == null || !ua.equals(parsedUserAgentString)) {
				parsedUserAgent = UserAgentParser.PARSER.parse(ua);
				parsedUserAgentString = ua;
			}
			return parsedUserAgent;
		}
	}

	private static final class UserAgentParser {
		static final Parser PARSER = new Parser();
	}
}
