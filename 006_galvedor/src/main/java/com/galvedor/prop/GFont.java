package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.Locale;

/**
 * Font value: family, size in points and style (bold, italic).
 * <p>
 * The string form is CSS-like: {@code [italic] [bold] <size>pt <family>}, e.g. "bold 12pt Arial".
 */
public final class GFont {
	public static final int BOLD = 1;
	public static final int ITALIC = 2;

	public static final GFont DEFAULT = new GFont("sans-serif", 10.0, 0);

	private final String family;
	private final double size;
	private final int style;

	private GFont(String family, double size, int style) {
		if (family == null || family.trim().isEmpty()) throw new IllegalArgumentException("Font family is empty");
		if (!(size > 0)) throw new IllegalArgumentException("Font size must be positive: " + size);
		this.family = family.trim();
		this.size = size;
		// Bits other than BOLD and ITALIC are dropped, so fonts differing only in those bits are
		// equal.
		this.style = style & (BOLD | ITALIC);
	}

	/**
	 * Parses the string form.
	 * @param spec e.g. "italic bold 12pt Arial"
	 * @throws IllegalArgumentException if the string is invalid
	 */
	public GFont(String spec) {
		String s = spec.trim();
		int st = 0;
		for (;;) {
			String lower = s.toLowerCase(Locale.ENGLISH);
			// The keywords are case-insensitive, come in any order and may repeat. Each needs a
			// following space, e.g. "Italic bold 12pt Arial".
			if (lower.startsWith("bold ")) {
				st |= BOLD;
			} else if (lower.startsWith("italic ")) {
				st |= ITALIC;
			} else {
				break;
			}
			// The first space is the one after the keyword just matched.
			s = s.substring(s.indexOf(' ') + 1).trim();
		}
		int space = s.indexOf(' ');
		// A single token such as "12pt" is rejected.
		if (space <= 0) throw new IllegalArgumentException("Font \"" + spec + "\" has no size and family");
		String sz = s.substring(0, space).toLowerCase(Locale.ENGLISH);
		// The "pt" suffix is optional, so "12 Arial" equals "12pt Arial".
		if (sz.endsWith("pt")) sz = sz.substring(0, sz.length() - 2);
		double d;
		try {
			d = Double.parseDouble(sz);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Font \"" + spec + "\" has an invalid size", e);
		}
		String fam = s.substring(space + 1).trim();
		if (fam.isEmpty()) throw new IllegalArgumentException("Font \"" + spec + "\" has no family");
		if (!(d > 0)) throw new IllegalArgumentException("Font \"" + spec + "\" size must be positive");
		this.family = fam;
		this.size = d;
		this.style = st;
	}

	/**
	 * The read order must match a(): family, style byte, then size in tenths of a point.
	 */
	public GFont(ReadTransaction t) {
		this.family = t.readString();
		this.style = t.readByte() & (BOLD | ITALIC);
		this.size = t.readUnsigned() / 10.0;
	}

	/**
	 * Writes the font to a transaction, read back by {@link #GFont(ReadTransaction)}.
	 */
	public void a(SendTransaction t) {
		t.appendString(family);
		t.appendByte(style);
		// The size travels in tenths of a point, so 10.25 is sent as 103 and read back as 10.3.
		t.appendUnsigned((int) Math.round(size * 10.0));
	}

	/**
	 * @return the string form, as parsed by {@link #GFont(String)}
	 */
	public String getString() {
		StringBuilder sb = new StringBuilder();
		if ((style & ITALIC) != 0) sb.append("italic ");
		if ((style & BOLD) != 0) sb.append("bold ");
		long whole = Math.round(size);
		// Whole sizes are written without decimals: 12.0 gives "12pt" and 10.5 gives "10.5pt".
		sb.append(whole == size ? Long.toString(whole) : Double.toString(size)).append("pt ").append(family);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof GFont)) return false;
		GFont f = (GFont) obj;
		return f.size == size && f.style == style && f.family.equals(family);
	}

	@Override
	public int hashCode() {
		return family.hashCode() * 31 + Double.hashCode(size) * 7 + style;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + getString() + "]";
	}
}
