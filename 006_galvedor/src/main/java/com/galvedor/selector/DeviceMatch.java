/*
 * Turns a User-Agent header into multi-line text: browser, OS and device families with versions,
 * the font format class picked from the parsed client, and the raw header. One parser is made
 * lazily under the class lock and reused by every call.
 */
package com.galvedor.selector;

import com.galvedor.prop.font.BrowserFontFormat;
import com.galvedor.prop.font.FontFormat;

import ua_parser.CachingParser;
import ua_parser.Client;
import ua_parser.OS;
import ua_parser.Parser;
import ua_parser.UserAgent;

/**
 * Tells what the device selectors see of a browser: its User-Agent parsed into browser, OS and device.
 */
public final class DeviceMatch {
	/**
	 * Created on first use by getParser and shared by all callers afterwards.
	 */
	private static Parser parser;

	private DeviceMatch() {
	}

	private static synchronized Parser getParser() {
		if (parser == null) {
			parser = new CachingParser();
		}
		return parser;
	}

	/**
	 * Describes the parsed User-Agent, one item per line.
	 * @param userAgent the User-Agent header value
	 * @return the description
	 */
	public static String getSelectorMatch(String userAgent) {
		Client client = getParser().parse(userAgent);
		StringBuilder sb = new StringBuilder();
		UserAgent ua = client.userAgent;
		sb.append("browser = ").append(ua.family);
		appendVersion(sb, ua.major, ua.minor, ua.patch, null);
		OS os = client.os;
		sb.append("\nos = ").append(os.family);
		appendVersion(sb, os.major, os.minor, os.patch, os.patchMinor);
		sb.append("\ndevice = ").append(client.device.family);
		BrowserFontFormat bff;
		// Any runtime failure in picking the font format falls back to OTHER, so the description
		// is still produced.
		try {
			bff = BrowserFontFormat.fromParsedUserAgent(client);
		} catch (RuntimeException e) {
			bff = BrowserFontFormat.OTHER;
		}
		sb.append("\nfonts = ").append(bff.name()).append(" (");
		for (int i = 0; i < bff.formats.length; i++) {
			FontFormat ff = bff.formats[i];
			if (i > 0) sb.append(", ");
			sb.append(ff.type);
		}
		sb.append(")\nUser-Agent: ").append(userAgent);
		return sb.toString();
	}

	/**
	 * Appends dotted parts up to the first null one; major "10", minor "2", patch null gives "
	 * 10.2", ignoring patchMinor.
	 */
	private static void appendVersion(StringBuilder sb, String major, String minor, String patch, String patchMinor) {
		if (major == null) return;
		sb.append(' ').append(major);
		if (minor == null) return;
		sb.append('.').append(minor);
		if (patch == null) return;
		sb.append('.').append(patch);
		if (patchMinor != null) sb.append('.').append(patchMinor);
	}
}
