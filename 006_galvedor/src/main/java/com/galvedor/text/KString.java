/*
 * Parses a PLAIN or HTML text once, in the constructor, into an ordered list of text pieces and
 * RefTag tags, then renders that list on demand. Rendering walks the parts: text is copied,
 * HTML-escaped when PLAIN becomes HTML, or run through PlainConverter when HTML becomes plain,
 * while each tag renders itself. Text table tags recurse through a lookup built from an info
 * provider, at most MAX_DEPTH levels deep. Parse errors are recorded while parsing goes on, and
 * the first is thrown when the constructor ends; PlainConverter also collects style ranges for
 * subclasses through the applyStyle hooks.
 */
package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.TextTable;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * A text, PLAIN or HTML, holding tags that refer to text table texts, images, links, panels... and are resolved when
 * the text is rendered. PLAIN tags are written {tt='module:/text/table/textID' attr='value'} ("{{" is a literal "{"),
 * HTML tags &lt;IZ type="tt" ref="module:/text/table/textID"&gt;, &lt;A type="external" href="..."&gt; or
 * &lt;IMG src="module:/image/name"&gt;.
 */
public class KString implements Cloneable {
	public enum Type {
		PLAIN, HTML
	}

	/**
	 * Bounds nested text table lookups: a text that refers to itself stops after 8 levels and
	 * renders its text ID instead.
	 */
	private static final int MAX_DEPTH = 8;

	private final Type type;
	private final String rawString;
	private final boolean allowTags;
	private ArrayList<Object> parts; // the text pieces (String) and tags (RefTag) in order
	/**
	 * Holds only the RefTag parts, in the same order as in parts, so equals can compare tags by
	 * index.
	 */
	protected ArrayList<KStringTag<?>> tags;
	protected volatile boolean disposed;
	private KStringParseException parseError;

	public KString(Type type, String input) throws KStringException {
		this(type, input, true);
	}

	public KString(Type type, String input, boolean allowTags) throws KStringException {
		this(type, input, allowTags, false, null);
	}

	/**
	 * @param forEditing keeps the source location of each tag in the input
	 * @param styleRanges when not null, the plain text and its style ranges are handed to setRanges and applyStyleN
	 */
	KString(Type type, String input, boolean allowTags, boolean forEditing, ArrayList<KStringStyleRange> styleRanges) throws KStringException {
		if (type == null) throw new NullPointerException("type is null");
		this.type = type;
		// A null input parses as the empty text.
		rawString = input != null ? input : "";
		this.allowTags = allowTags;
		parts = new ArrayList<>();
		tags = new ArrayList<>();
		if (type == Type.PLAIN) {
			parsePLAIN(forEditing);
		} else {
			parseHTML(forEditing);
		}
		// Styles are collected only by a PlainConverter, which exists only for an HTML source, so
		// a PLAIN text hands an empty style list. setRanges gets the plain text before any
		// applyStyle call, and style starts are offsets into that text.
		if (styleRanges != null) {
			ArrayList<int[]> styles = new ArrayList<>();
			StringBuilder plain = new StringBuilder();
			render(plain, false, null, 0, styles, false);
			setRanges(styleRanges, plain.toString());
			for (int[] style : styles) {
				applyStyle(style[0], style[1], style[2]);
			}
		}
		// Thrown only after parsing and styling have run over the whole input, so the first error
		// is reported even when later parts parsed fine.
		if (parseError != null) throw parseError;
	}

	public static PlainKString newPlainKString(String text) {
		try {
			return new PlainKString(text, false);
		} catch (KStringException e) {
			throw new IllegalStateException("A text without tags cannot fail to parse", e);
		}
	}

	/** A KString typed in an editor: HTML or PLAIN, with tags, keeping where each tag stands in the text. */
	public static KString createKStringForEditor(String text, boolean html) throws KStringException {
		return new KString(html ? Type.HTML : Type.PLAIN, text, true, true, null);
	}

	/** Reads a KString written by {@link #toElement(Element)}. */
	public static KString createKString(Element element) throws KStringException {
		// DOM getAttribute gives an empty string for a missing attribute, so tags are allowed
		// unless the attribute is exactly "false".
		boolean allowTags = !"false".equals(element.getAttribute("tags"));
		// The html attribute wins when both are present.
		if (element.hasAttribute("html")) return new KString(Type.HTML, element.getAttribute("html"), allowTags);
		return new PlainKString(element.getAttribute("text"), allowTags);
	}

	public void toElement(Element element) {
		element.setAttribute(type == Type.HTML ? "html" : "text", rawString);
		if (!allowTags) element.setAttribute("tags", "false");
	}

	public final boolean isHTML() {
		return type == Type.HTML;
	}

	public final boolean isEmpty() {
		return rawString.isEmpty();
	}

	public final KStringTag<?>[] getTags() {
		return tags.toArray(new KStringTag<?>[tags.size()]);
	}

	/** The text as it was given. */
	public final String getRawString() {
		return rawString;
	}

	/** The text in PLAIN form, tags unresolved. */
	public final String getRawPLAINString() {
		if (type == Type.PLAIN) return rawString;
		StringBuilder sb = new StringBuilder();
		// Braces are doubled only when tags are allowed, since only then would a single '{' start
		// a tag when parsed again.
		PlainConverter conv = new PlainConverter(sb, null, allowTags);
		for (Object part : parts) {
			if (part instanceof String) {
				conv.append((String) part);
			} else {
				((RefTag) part).getPLAINTagText(sb);
			}
		}
		conv.finish();
		return sb.toString();
	}

	/** The text in HTML form, tags unresolved. */
	public final String getRawHTMLString() {
		if (type == Type.HTML) return rawString;
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof String) {
				// PLAIN text pieces are escaped with line breaks turned into <br>, the same way
				// render does it.
				sb.append(HTMLUtilities.escapeString((String) part, true));
			} else {
				((RefTag) part).getHTMLTagText(sb, null);
			}
		}
		return sb.toString();
	}

	/** The plain text with its tags resolved by the provider (the default one when null). */
	public String getPLAINString(IKStringInfoProvider info) {
		StringBuilder sb = new StringBuilder();
		render(sb, false, textLookup(info), 0, null, false);
		return sb.toString();
	}

	/** The plain text with its text table tags resolved from a text table. */
	public String getPLAINString(TextTable table, String languageCode) {
		StringBuilder sb = new StringBuilder();
		// Only the text ID after the last slash is looked up, so the table path in the reference
		// is ignored; a reference without a slash is used whole.
		Function<String, KString> lookup = table == null ? null : ref -> table.getTextID(ref.substring(ref.lastIndexOf('/') + 1), languageCode);
		render(sb, false, lookup, 0, null, false);
		return sb.toString();
	}

	/** The HTML text with its tags resolved by the provider (the default one when null). */
	public String getHTMLString(IKStringInfoProvider info) {
		StringBuilder sb = new StringBuilder();
		render(sb, true, textLookup(info), 0, null, false);
		return sb.toString();
	}

	public PlainKString toPlainKString() {
		try {
			return new PlainKString(getRawPLAINString(), allowTags);
		} catch (KStringException e) {
			throw new IllegalStateException("The PLAIN form of a KString failed to parse: " + this, e);
		}
	}

	/** Releases the references of the tags. */
	public void dispose() {
		disposed = true;
		for (KStringTag<?> tag : tags) {
			tag.disposeTagReference();
		}
	}

	@Override
	public KString clone() {
		try {
			// super.clone copies fields shallowly, so both lists are rebuilt; each RefTag is
			// cloned once and the same clone goes into parts and tags to keep them in step, while
			// String parts are shared.
			KString dup = (KString) super.clone();
			dup.parts = new ArrayList<>(parts.size());
			dup.tags = new ArrayList<>(tags.size());
			for (Object part : parts) {
				if (part instanceof RefTag) {
					KStringTag<?> tag = ((RefTag) part).clone();
					dup.parts.add(tag);
					dup.tags.add(tag);
				} else {
					dup.parts.add(part);
				}
			}
			// The copy starts live even when this KString was disposed of.
			dup.disposed = false;
			return dup;
		} catch (CloneNotSupportedException cns) {
			throw new InternalError("Shouldn't be", cns); // dead code
		}
	}

	/** Same type and text, whatever the tags are resolved to. */
	public boolean equalsOmitReferenceRefreshCheck(KString other) {
		return other != null && type == other.type && allowTags == other.allowTags && rawString.equals(other.rawString);
	}

	/** Same type and text, and each tag resolved to the same target. */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof KString)) return false;
		KString other = (KString) obj;
		if (!equalsOmitReferenceRefreshCheck(other)) return false;
		for (int i = 0; i < tags.size(); i++) {
			// Targets are compared by identity, not with equals.
			if (target(tags.get(i)) != target(other.tags.get(i))) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes type and raw text only, which equal objects always share, so tag targets can
		// differ without breaking the equals contract.
		return type.hashCode() * 31 + rawString.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("KString[").append(type);
		if (!tags.isEmpty()) sb.append(",tags=").append(tags.size());
		if (disposed) sb.append(",disposed");
		return sb.append("] = \"").append(rawString).append('"').toString();
	}

	// Hooks for a styled KString: a KString of its own keeps no style ranges

	void setRanges(ArrayList<KStringStyleRange> styleRanges, String plainString) {}

	void applyStyle0(int start, int length) {}

	void applyStyle1(int start, int length) {}

	void applyStyle2(int start, int length) {}

	void applyStyle4(int start, int length) {}

	void applyStyle5(int start, int length) {}

	void applyStyle6(int start, int length) {}

	/** Keeps the first parse error, thrown when the constructor ends. */
	void recordParseError(String message, String input, int position) {
		if (parseError == null) {
			parseError = new KStringParseException(message, input, position);
		}
	}

	private void applyStyle(int style, int start, int length) {
		switch (style) {
		case 0:
			applyStyle0(start, length);
			break;
		case 1:
			applyStyle1(start, length);
			break;
		case 2:
			applyStyle2(start, length);
			break;
		case 4:
			applyStyle4(start, length);
			break;
		case 5:
			applyStyle5(start, length);
			break;
		case 6:
			applyStyle6(start, length);
			break;
		default:
			break;
		}
	}

	private static Object target(KStringTag<?> tag) {
		// A tag without a reference counts as having a null target.
		KStringHolder.TagReference<?> ref = tag.tagReference;
		return ref != null ? ref.getTarget() : null;
	}

	/** Looks up text table texts ("module:/path/table/textID") from the provider's reference property. */
	private static Function<String, KString> textLookup(IKStringInfoProvider info) {
		// Returns null, so tags show their text IDs, when the provider does not resolve or has no
		// reference property. The language is read once here, not at each lookup. Example:
		// "mod:/texts/main/hello" splits at the last slash into the table reference
		// "mod:/texts/main" and the text ID "hello"; a reference with no slash, or whose last
		// slash is at index 0, gives null.
		IKStringInfoProvider provider = info != null ? info : DefaultInfoHolder.getKStringInfoProvider();
		if (!provider.shouldResolve()) return null;
		GProp<?> root = provider.getResolveReferenceProperty();
		if (root == null) return null;
		String languageCode = provider.getTargetLanguageCode();
		return ref -> {
			int slash = ref.lastIndexOf('/');
			if (slash <= 0) return null;
			GProp<?> table = root.getPropFromReference(ref.substring(0, slash));
			return table instanceof TextTable ? ((TextTable) table).getTextID(ref.substring(slash + 1), languageCode) : null;
		};
	}

	private void render(StringBuilder sb, boolean html, Function<String, KString> lookup, int depth, ArrayList<int[]> styles, boolean escapeBraces) {
		// A converter is made only when plain text is rendered from an HTML source; its finish
		// trims trailing spaces and line breaks written by this render.
		PlainConverter conv = !html && type == Type.HTML ? new PlainConverter(sb, styles, escapeBraces) : null;
		for (Object part : parts) {
			if (part instanceof String) {
				String s = (String) part;
				if (conv != null) {
					conv.append(s);
				} else if (html && type == Type.PLAIN) {
					sb.append(HTMLUtilities.escapeString(s, true));
				} else {
					sb.append(s);
				}
			} else {
				((RefTag) part).render(sb, html, lookup, depth);
			}
		}
		if (conv != null) conv.finish();
	}

	// Parsing

	private static KStringTag.Type tagType(String typeString) {
		if (typeString == null) return null;
		for (KStringTag.Type t : KStringTag.Type.values()) {
			// Matches each type's typeString case-insensitively; a type without one can never be
			// chosen by name.
			if (t.typeString != null && t.typeString.equalsIgnoreCase(typeString)) return t;
		}
		return null;
	}

	private void flush(StringBuilder text) {
		if (text.length() > 0) {
			parts.add(text.toString());
			text.setLength(0);
		}
	}

	private boolean addTag(KStringTag.Type tagType, String ref, LinkedHashMap<String, String> attributes, int start, int end, StringBuilder text,
			boolean forEditing) {
		RefTag tag;
		try {
			// A tag its constructor rejects records the error and returns false, and the caller
			// keeps the source as text.
			tag = new RefTag(tagType, ref, rawString, start, attributes);
		} catch (KStringParseException e) {
			recordParseError(e.getMessage(), rawString, e.getParsePosition());
			return false;
		}
		if (forEditing) tag.setSourceLocation(start, end);
		// Pending text is flushed before the tag is added, so parts keep source order.
		flush(text);
		parts.add(tag);
		tags.add(tag);
		return true;
	}

	private void parsePLAIN(boolean forEditing) {
		String in = rawString;
		int len = in.length();
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < len) {
			char c = in.charAt(i);
			if (c == '{' && allowTags) {
				// "{{" is a literal brace; a '{' that fails to parse as a tag stays text and
				// scanning resumes at the next character.
				if (i + 1 < len && in.charAt(i + 1) == '{') {
					text.append('{');
					i += 2;
					continue;
				}
				int end = parsePLAINTag(i, text, forEditing);
				if (end > i) {
					i = end;
					continue;
				}
			}
			text.append(c);
			i++;
		}
		flush(text);
	}

	/** Parses {name=value name=value...} at start; returns the index after it, or start when it is no tag. */
	private int parsePLAINTag(int start, StringBuilder text, boolean forEditing) {
		String in = rawString;
		int len = in.length();
		LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
		String first = null;
		int p = start + 1;
		// A missing '}' or a malformed attribute is reported only once a first attribute has been
		// read, so ordinary braces such as "{abc}" or "{ }" pass as text silently.
		while (true) {
			while (p < len && Character.isWhitespace(in.charAt(p)))
				p++;
			if (p >= len) {
				if (first != null) recordParseError("Missing '}' at end of tag", in, start);
				return start;
			}
			if (in.charAt(p) == '}') {
				p++;
				break;
			}
			int nameEnd = p;
			while (nameEnd < len && (Character.isLetterOrDigit(in.charAt(nameEnd)) || in.charAt(nameEnd) == '_' || in.charAt(nameEnd) == '-'))
				nameEnd++;
			if (nameEnd == p || nameEnd >= len || in.charAt(nameEnd) != '=') {
				if (first != null) recordParseError("Invalid attribute in tag", in, p);
				return start;
			}
			String name = in.substring(p, nameEnd).toLowerCase(Locale.ROOT);
			p = nameEnd + 1;
			StringBuilder value = new StringBuilder();
			// A quoted value doubles its quote to contain it, so 'it''s' gives it's; an unquoted
			// value runs to white space or '}'.
			if (p < len && (in.charAt(p) == '\'' || in.charAt(p) == '"')) {
				char quote = in.charAt(p++);
				while (true) {
					if (p >= len) {
						recordParseError("Unterminated value of attribute \"" + name + "\" in tag", in, nameEnd + 1);
						return start;
					}
					char c = in.charAt(p++);
					if (c == quote) {
						if (p < len && in.charAt(p) == quote) {
							value.append(quote);
							p++;
						} else {
							break;
						}
					} else {
						value.append(c);
					}
				}
			} else {
				while (p < len && !Character.isWhitespace(in.charAt(p)) && in.charAt(p) != '}')
					value.append(in.charAt(p++));
			}
			// The first attribute names the tag type and its value is the reference:
			// {tt='m:/t/tab/hello' bold='1'} gives a tt tag with reference m:/t/tab/hello. A
			// repeated name replaces the value but keeps the first position.
			if (first == null) first = name;
			attributes.put(name, value.toString());
		}
		if (first == null) return start; // "{}" is text
		KStringTag.Type tagType = tagType(first);
		if (tagType == null) {
			recordParseError("Unknown tag type \"" + first + '"', in, start + 1);
			return start;
		}
		return addTag(tagType, attributes.get(first), attributes, start, p, text, forEditing) ? p : start;
	}

	private void parseHTML(boolean forEditing) {
		String in = rawString;
		int len = in.length();
		if (!allowTags) {
			// Without tags the whole HTML input becomes a single text part.
			if (len > 0) parts.add(in);
			return;
		}
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < len) {
			// Comments are copied as text so markup inside them is never taken for tags; one left
			// open runs to the end of the input.
			if (in.startsWith("<!--", i)) {
				int end = in.indexOf("-->", i + 4);
				end = end < 0 ? len : end + 3;
				text.append(in, i, end);
				i = end;
			} else if (in.charAt(i) == '<' && i + 1 < len && Character.isLetter(in.charAt(i + 1))) {
				i = parseHTMLTag(i, text, forEditing);
			} else {
				text.append(in.charAt(i++));
			}
		}
		flush(text);
	}

	/** Parses the element starting at start, a KString tag or markup kept as text; returns the index after it. */
	private int parseHTMLTag(int start, StringBuilder text, boolean forEditing) {
		String in = rawString;
		int len = in.length();
		int p = start + 1;
		while (p < len && (Character.isLetterOrDigit(in.charAt(p)) || in.charAt(p) == '-' || in.charAt(p) == ':'))
			p++;
		String name = in.substring(start + 1, p).toLowerCase(Locale.ROOT);
		LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
		while (true) {
			while (p < len && Character.isWhitespace(in.charAt(p)))
				p++;
			if (p >= len) { // unterminated: plain text
				text.append(in, start, len);
				return len;
			}
			char c = in.charAt(p);
			if (c == '>') {
				p++;
				break;
			}
			// The slash of a self-closing element is skipped.
			if (c == '/') {
				p++;
				continue;
			}
			int nameStart = p;
			while (p < len && !Character.isWhitespace(in.charAt(p)) && "=/>".indexOf(in.charAt(p)) < 0)
				p++;
			String attrName = in.substring(nameStart, p).toLowerCase(Locale.ROOT);
			while (p < len && Character.isWhitespace(in.charAt(p)))
				p++;
			String value = "";
			if (p < len && in.charAt(p) == '=') {
				p++;
				while (p < len && Character.isWhitespace(in.charAt(p)))
					p++;
				if (p < len && (in.charAt(p) == '"' || in.charAt(p) == '\'')) {
					int close = in.indexOf(in.charAt(p), p + 1);
					// A quote never closed turns the rest of the input into text.
					if (close < 0) {
						text.append(in, start, len);
						return len;
					}
					value = in.substring(p + 1, close);
					p = close + 1;
				} else {
					int vs = p;
					while (p < len && !Character.isWhitespace(in.charAt(p)) && in.charAt(p) != '>')
						p++;
					value = in.substring(vs, p);
				}
			}
			// Repeated attributes keep their first value; entities in values are decoded.
			attrs.putIfAbsent(attrName, PlainConverter.decodeEntities(value));
		}

		KStringTag.Type tagType = null;
		String refKey = null;
		// An IZ element needs a known type, else the error is recorded and the element stays text.
		// Any other element becomes a tag only with a known type and a ref, href or src attribute,
		// checked in that order; an IMG with no such type becomes an image tag when its src is a
		// reference.
		if (name.equals("iz")) {
			tagType = tagType(attrs.get("type"));
			if (tagType == null) {
				recordParseError("Unknown or missing type \"" + attrs.get("type") + "\" in IZ tag", in, start);
			}
			refKey = "ref";
		} else {
			KStringTag.Type typed = tagType(attrs.get("type"));
			if (typed != null) {
				refKey = attrs.containsKey("ref") ? "ref" : attrs.containsKey("href") ? "href" : attrs.containsKey("src") ? "src" : null;
				if (refKey != null) tagType = typed;
			} else if (name.equals("img") && isReference(attrs.get("src"))) {
				tagType = KStringTag.Type.IMAGE;
				refKey = "src";
			}
		}
		if (tagType != null) {
			// The reference goes first, under the type's own name, matching the PLAIN form in
			// which the first attribute names the type; the type and reference keys are dropped.
			LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
			String ref = attrs.get(refKey);
			if (ref != null) attributes.put(tagType.typeString, ref);
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				String key = e.getKey();
				if (!key.equals("type") && !key.equals(refKey) && !key.equals(tagType.typeString)) attributes.put(key, e.getValue());
			}
			if (addTag(tagType, ref, attributes, start, p, text, forEditing)) return p;
		}
		// Markup that is not a tag is kept verbatim as text.
		text.append(in, start, p);
		return p;
	}

	/** An application reference such as "module:/image/name" (not a URL). */
	private static boolean isReference(String src) {
		if (src == null) return false;
		int colon = src.indexOf(':');
		return colon > 0 && src.indexOf('/') == colon + 1 && !src.startsWith("://", colon);
	}

	/** A tag of a KString referring to another property by its reference. */
	static final class RefTag extends KStringPLAINTag<GProp<?>> {
		RefTag(KStringTag.Type type, String ref, String inputString, int startPosition, LinkedHashMap<String, String> attributes)
				throws KStringParseException {
			super(type, ref, inputString, startPosition, attributes);
		}

		@Override
		public String getPLAINString(StringBuilder sb, IKStringInfoProvider info) {
			// Appends to the given builder and returns its whole content, which includes anything
			// already in it.
			render(sb, false, textLookup(info), 0);
			return sb.toString();
		}

		@Override
		public String getHTMLString(StringBuilder sb, IKStringInfoProvider info) {
			render(sb, true, textLookup(info), 0);
			return sb.toString();
		}

		@Override
		public String toString() {
			return getPLAINTagText(new StringBuilder());
		}

		/** A text table tag gives its text (its text ID when not found), a link an anchor, others their IZ tag in HTML. */
		void render(StringBuilder sb, boolean html, Function<String, KString> lookup, int depth) {
			switch (type) {
			case TEXT_TABLE:
				// With no lookup, a depth of MAX_DEPTH or a miss, "m:/t/tab/hello" renders as
				// "hello".
				KString text = lookup != null && depth < MAX_DEPTH ? lookup.apply(ref) : null;
				if (text != null) {
					// The nested text renders without style collection or brace escaping, one
					// level deeper.
					text.render(sb, html, lookup, depth + 1, null, false);
				} else {
					String id = ref.substring(ref.lastIndexOf('/') + 1);
					sb.append(html ? HTMLUtilities.escapeString(id, false) : id);
				}
				break;
			case HYPERLINK:
			case EXTERNAL:
				// Only the opening anchor is written; in plain text links and other non-text-table
				// tags produce nothing.
				if (html) {
					sb.append("<a type=\"").append(type.typeString).append("\" href=\"").append(HTMLUtilities.escapeTagValueString(ref)).append('"');
					appendHTMLAttributesSkip(sb, null);
					sb.append('>');
				}
				break;
			default:
				if (html) getHTMLTagText(sb, null);
				break;
			}
		}
	}

	/** Turns HTML into plain text: markup dropped, entities decoded, white space collapsed, line breaks kept. */
	private static final class PlainConverter {
		private final StringBuilder out;
		/**
		 * Length of out when the converter was made; trimming and style offsets never reach below
		 * it, so text already in the builder stays untouched.
		 */
		private final int base;
		private final ArrayList<int[]> styles;
		private final boolean escapeBraces;
		/**
		 * Indexed by the style numbers 0 to 6 that element passes to style.
		 */
		private final int[] openCount = new int[7];
		private final int[] openStart = new int[7];
		/**
		 * Name of the script or style element whose content is being dropped, null when not
		 * skipping.
		 */
		private String skipUntil;

		PlainConverter(StringBuilder out, ArrayList<int[]> styles, boolean escapeBraces) {
			this.out = out;
			base = out.length();
			this.styles = styles;
			this.escapeBraces = escapeBraces;
		}

		void append(String html) {
			int len = html.length();
			int i = 0;
			while (i < len) {
				char c = html.charAt(i);
				if (c == '<') {
					if (html.startsWith("<!--", i)) {
						int end = html.indexOf("-->", i + 4);
						i = end < 0 ? len : end + 3;
						continue;
					}
					int end = html.indexOf('>', i);
					// A '<' starts markup only when a letter or '/' follows and a '>' comes later;
					// elements are still read while skipping so the closing tag can end the skip.
					if (end > i + 1 && (Character.isLetter(html.charAt(i + 1)) || html.charAt(i + 1) == '/')) {
						element(html.substring(i + 1, end));
						i = end + 1;
						continue;
					}
				}
				if (skipUntil != null) {
					i++;
					continue;
				}
				if (c == '&') {
					int semi = html.indexOf(';', i);
					// Entity names of up to 9 characters are tried; an unknown one leaves '&' as
					// text.
					String decoded = semi > i + 1 && semi - i <= 10 ? entity(html.substring(i + 1, semi)) : null;
					if (decoded != null) {
						if (decoded.equals("\u00a0")) {
							// A non-breaking space is appended directly, past whitespace
							// collapsing, so several in a row all remain.
							out.append(' ');
						} else {
							for (int k = 0; k < decoded.length(); k++)
								text(decoded.charAt(k));
						}
						i = semi + 1;
						continue;
					}
				}
				text(c);
				i++;
			}
		}

		void finish() {
			for (int s = 0; s < openCount.length; s++) {
				// Styles still open run to the end of the converted text.
				if (openCount[s] > 0) addStyle(s);
			}
			int end = out.length();
			while (end > base && (out.charAt(end - 1) == ' ' || out.charAt(end - 1) == '\n'))
				end--;
			out.setLength(end);
		}

		private void text(char c) {
			if (Character.isWhitespace(c)) {
				// Collapses white space to one space, never at the start or after a space or line
				// break: "a \n b" gives "a b".
				if (out.length() > base && out.charAt(out.length() - 1) != ' ' && out.charAt(out.length() - 1) != '\n') out.append(' ');
			} else if (c == '{' && escapeBraces) {
				out.append("{{");
			} else {
				out.append(c);
			}
		}

		private void newLine() {
			int len = out.length();
			// Drops a trailing space and adds a line break unless at the start or already after
			// one, so consecutive blocks give a single break, whereas <br> always adds one.
			if (len > base && out.charAt(len - 1) == ' ') out.setLength(--len);
			if (len > base && out.charAt(len - 1) != '\n') out.append('\n');
		}

		private void element(String inner) {
			boolean closing = inner.startsWith("/");
			int p = closing ? 1 : 0;
			while (p < inner.length() && Character.isLetterOrDigit(inner.charAt(p)))
				p++;
			String name = inner.substring(closing ? 1 : 0, p).toLowerCase(Locale.ROOT);
			if (skipUntil != null) {
				if (closing && name.equals(skipUntil)) skipUntil = null;
				return;
			}
			switch (name) {
			case "script":
			case "style":
				// A self-closing script or style element has no content to skip.
				if (!closing && !inner.endsWith("/")) skipUntil = name;
				break;
			case "br":
				int len = out.length();
				if (len > base && out.charAt(len - 1) == ' ') out.setLength(len - 1);
				out.append('\n');
				break;
			case "p":
			case "div":
			case "li":
			case "tr":
			case "ul":
			case "ol":
			case "table":
			case "h1":
			case "h2":
			case "h3":
			case "h4":
			case "h5":
			case "h6":
				newLine();
				break;
			case "b":
			case "strong":
				style(0, closing);
				break;
			case "i":
			case "em":
				style(1, closing);
				break;
			case "u":
				style(2, closing);
				break;
			case "s":
			case "strike":
			case "del":
				style(4, closing);
				break;
			case "sup":
				style(5, closing);
				break;
			case "sub":
				style(6, closing);
				break;
			default:
				break;
			}
		}

		private void style(int style, boolean closing) {
			if (styles == null) return;
			if (!closing) {
				// Nested openings of one style are counted and the range spans from the first
				// opening until the count returns to zero: "<b>a<b>b</b>c</b>" gives one bold
				// range at 0, length 3. A closing tag with nothing open is ignored.
				if (openCount[style]++ == 0) openStart[style] = out.length() - base;
			} else if (openCount[style] > 0 && --openCount[style] == 0) {
				addStyle(style);
			}
		}

		private void addStyle(int style) {
			if (styles == null) return;
			openCount[style] = 0;
			int length = out.length() - base - openStart[style];
			// Empty ranges are dropped.
			if (length > 0) styles.add(new int[] { style, openStart[style], length });
		}

		static String decodeEntities(String s) {
			// Without '&' the same string is returned.
			if (s.indexOf('&') < 0) return s;
			StringBuilder sb = new StringBuilder(s.length());
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c == '&') {
					int semi = s.indexOf(';', i);
					String decoded = semi > i + 1 && semi - i <= 10 ? entity(s.substring(i + 1, semi)) : null;
					if (decoded != null) {
						sb.append(decoded);
						i = semi + 1;
						continue;
					}
				}
				sb.append(c);
				i++;
			}
			return sb.toString();
		}

		private static String entity(String name) {
			switch (name) {
			case "amp":
				return "&";
			case "lt":
				return "<";
			case "gt":
				return ">";
			case "quot":
				return "\"";
			case "apos":
				return "'";
			case "nbsp":
				return "\u00a0";
			default:
				break;
			}
			if (name.length() > 1 && name.charAt(0) == '#') {
				try {
					// "#65" and "#x41" both give "A"; a bad number or invalid code point gives
					// null, so the text stays as written.
					int cp = name.charAt(1) == 'x' || name.charAt(1) == 'X' ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
					return Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : null;
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}
	}
}
