package com.galvedor.text;

/** Escaping of texts put into HTML. */
public final class HTMLUtilities {
	private HTMLUtilities() {}

	/** Escapes a text for an HTML attribute value or element content. */
	public static String escapeTagValueString(String text) {
		return escape(text, true, false);
	}

	/** Escapes a text for HTML element content, turning line breaks into &lt;br&gt; when asked. */
	public static String escapeString(String text, boolean lineBreaks) {
		return escape(text, false, lineBreaks);
	}

	private static String escape(String text, boolean apostrophe, boolean lineBreaks) {
		if (text == null) return "";
		StringBuilder sb = null;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			String rep;
			switch (c) {
			case '&':
				rep = "&amp;";
				break;
			case '<':
				rep = "&lt;";
				break;
			case '>':
				rep = "&gt;";
				break;
			case '"':
				rep = "&quot;";
				break;
			case '\'':
				rep = apostrophe ? "&#39;" : null;
				break;
			case '\n':
				rep = lineBreaks ? "<br>" : null;
				break;
			case '\r':
				// A "\r\n" pair gives one <br>: the '\r' adds nothing and the following '\n' adds
				// the break. A lone '\r' gives its own <br>.
				rep = lineBreaks ? (i + 1 < len && text.charAt(i + 1) == '\n' ? "" : "<br>") : null;
				break;
			default:
				rep = null;
			}
			if (rep != null) {
				// The builder is only made at the first character that changes, copying the
				// unchanged prefix. When nothing changes, the input string itself is returned.
				if (sb == null) sb = new StringBuilder(len + 16).append(text, 0, i);
				sb.append(rep);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb != null ? sb.toString() : text;
	}
}
