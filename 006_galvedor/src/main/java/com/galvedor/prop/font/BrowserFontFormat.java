/*
 * Maps a parsed user agent to an ordered list of font formats the browser accepts, most preferred
 * first. fromParsedUserAgent tests each constant's predicate in declaration order and returns the
 * first match, so the more specific version entries must stay ahead of their general family
 * entries. Chrome and Firefox are matched by browser family, Android by operating system, and
 * Chrome entries come first, so a Chrome client on Android resolves to a Chrome constant.
 */
package com.galvedor.prop.font;

import ua_parser.Client;

/*
 * Web browser and font format mapping.
 */
public enum BrowserFontFormat
{
	// MSIE
	MSIE(client -> "MSIE".equals(client.userAgent.family), FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType, FontFormat.EmbeddedOpenType),

	// Chrome 36+ (WOFF2 since version 36)
	Chrome2(client -> "Chrome".equals(client.userAgent.family) && (client.userAgent.major.compareTo("36") >= 0), FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Chrome ...
	Chrome(client -> "Chrome".equals(client.userAgent.family), FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Android 5.0+
	Android5(client -> "Android".equals(client.os.family) && (client.os.major.compareTo("5") >= 0), FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Android 4.4+
	Android4_4(client -> "Android".equals(client.os.family) && client.os.major.equals("4") && (client.os.minor.compareTo("4") >= 0), FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),
	// Older Android
	AndroidOlder(client -> "Android".equals(client.os.family), FontFormat.TrueType, FontFormat.OpenType),

	// Safari
	Safari(client -> "Safari".equals(client.userAgent.family), FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Firefox 39+ (WOFF2 since version 39)
	Firefox2(client -> "Firefox".equals(client.userAgent.family) && (client.userAgent.major.compareTo("39") >= 0), FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Firefox ...
	Firefox(client -> "Firefox".equals(client.userAgent.family), FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Opera
	Opera(client -> "Opera".equals(client.userAgent.family), FontFormat.WOFF2, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),

	// Other
	OTHER(client -> true, FontFormat.WOFF, FontFormat.TrueType, FontFormat.OpenType),
	/**
	 * OTHER must remain the last constant because its predicate accepts every client.
	 */
	;

	/**
	 * Predicate that decides whether this constant applies to a parsed client.
	 */
	private final IDetectBrowserFontFormat matcher;
	/** The browser preferable font format list. */
	public final FontFormat[] formats;

	/**
	 * The order of formats is the preference order that FontFiles.getFontFile walks until it finds
	 * a matching file.
	 */
	BrowserFontFormat(IDetectBrowserFontFormat matcher, FontFormat ... formats)
	{
		this.matcher = matcher;
		this.formats = formats;
	}

	/**
	 * Get the browser font format.
	 * @param client the parsed user-agent.
	 * @return the detected browser font format
	 */
	public static BrowserFontFormat fromParsedUserAgent(Client client)
	{
		// values() yields constants in declaration order, so a Chrome client with major version 40
		// stops at Chrome2 before reaching Chrome.
		for (BrowserFontFormat bff : values())
			if (bff.matcher.matches(client))
				return bff;
		// Since OTHER accepts any client, the loop returns before reaching this line.
		throw new InternalError("Shouldn't be!");
	}
}
