/*
 * Converts colours between text forms, packed 32-bit ARGB ints and a binary transaction stream,
 * and renders them back as CSS text. The static block turns the embedded name table into two
 * lookup maps and a name array, which the name-based lookups and parseGColor read. Parsing goes
 * through createGColor for raw numbers or parseGColor for CSS syntax (#hex, rgb(), rgba(), names).
 * The shared INHERIT and NONE instances stand for "inherit" and an empty value. appendColor and
 * from must read and write the same flag-then-value layout.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class GColor implements Cloneable {
	/**
	 * The static block parses this table. Because entries are in alphabetical order, the earlier
	 * name wins when two names share a value, e.g. Aqua before Cyan.
	 */
	private static final String[] CSS3_COLORS = new String[] {
			"AliceBlueF0F8FF",
			"AntiqueWhiteFAEBD7",
			"Aqua00FFFF",
			"Aquamarine7FFFD4",
			"AzureF0FFFF",
			"BeigeF5F5DC",
			"BisqueFFE4C4",
			"Black000000",
			"BlanchedAlmondFFEBCD",
			"Blue0000FF",
			"BlueViolet8A2BE2",
			"BrownA52A2A",
			"BurlyWoodDEB887",
			"CadetBlue5F9EA0",
			"Chartreuse7FFF00",
			"ChocolateD2691E",
			"CoralFF7F50",
			"CornflowerBlue6495ED",
			"CornsilkFFF8DC",
			"CrimsonDC143C",
			"Cyan00FFFF",
			"DarkBlue00008B",
			"DarkCyan008B8B",
			"DarkGoldenrodB8860B",
			"DarkGrayA9A9A9",
			"DarkGreen006400",
			"DarkKhakiBDB76B",
			"DarkMagenta8B008B",
			"DarkOliveGreen556B2F",
			"DarkOrangeFF8C00",
			"DarkOrchid9932CC",
			"DarkRed8B0000",
			"DarkSalmonE9967A",
			"DarkSeaGreen8FBC8F",
			"DarkSlateBlue483D8B",
			"DarkSlateGray2F4F4F",
			"DarkTurquoise00CED1",
			"DarkViolet9400D3",
			"DeepPinkFF1493",
			"DeepSkyBlue00BFFF",
			"DimGray696969",
			"DodgerBlue1E90FF",
			"FireBrickB22222",
			"FloralWhiteFFFAF0",
			"ForestGreen228B22",
			"FuchsiaFF00FF",
			"GainsboroDCDCDC",
			"GhostWhiteF8F8FF",
			"GoldFFD700",
			"GoldenrodDAA520",
			"Gray808080",
			"Green008000",
			"GreenYellowADFF2F",
			"HoneydewF0FFF0",
			"HotPinkFF69B4",
			"IndianRedCD5C5C",
			"Indigo4B0082",
			"IvoryFFFFF0",
			"KhakiF0E68C",
			"LavenderE6E6FA",
			"LavenderBlushFFF0F5",
			"LawnGreen7CFC00",
			"LemonChiffonFFFACD",
			"LightBlueADD8E6",
			"LightCoralF08080",
			"LightCyanE0FFFF",
			"LightGoldenrodYellowFAFAD2",
			"LightGreen90EE90",
			"LightGreyD3D3D3",
			"LightPinkFFB6C1",
			"LightSalmonFFA07A",
			"LightSeaGreen20B2AA",
			"LightSkyBlue87CEFA",
			"LightSlateGray778899",
			"LightSteelBlueB0C4DE",
			"LightYellowFFFFE0",
			"Lime00FF00",
			"LimeGreen32CD32",
			"LinenFAF0E6",
			"MagentaFF00FF",
			"Maroon800000",
			"MediumAquamarine66CDAA",
			"MediumBlue0000CD",
			"MediumOrchidBA55D3",
			"MediumPurple9370DB",
			"MediumSeaGreen3CB371",
			"MediumSlateBlue7B68EE",
			"MediumSpringGreen00FA9A",
			"MediumTurquoise48D1CC",
			"MediumVioletRedC71585",
			"MidnightBlue191970",
			"MintCreamF5FFFA",
			"MistyRoseFFE4E1",
			"MoccasinFFE4B5",
			"NavajoWhiteFFDEAD",
			"Navy000080",
			"OldLaceFDF5E6",
			"Olive808000",
			"OliveDrab6B8E23",
			"OrangeFFA500",
			"OrangeRedFF4500",
			"OrchidDA70D6",
			"PaleGoldenrodEEE8AA",
			"PaleGreen98FB98",
			"PaleTurquoiseAFEEEE",
			"PaleVioletRedDB7093",
			"PapayaWhipFFEFD5",
			"PeachPuffFFDAB9",
			"PeruCD853F",
			"PinkFFC0CB",
			"PlumDDA0DD",
			"PowderBlueB0E0E6",
			"Purple800080",
			"RedFF0000",
			"RosyBrownBC8F8F",
			"RoyalBlue4169E1",
			"SaddleBrown8B4513",
			"SalmonFA8072",
			"SandyBrownF4A460",
			"SeaGreen2E8B57",
			"SeashellFFF5EE",
			"SiennaA0522D",
			"SilverC0C0C0",
			"SkyBlue87CEEB",
			"SlateBlue6A5ACD",
			"SlateGray708090",
			"SnowFFFAFA",
			"SpringGreen00FF7F",
			"SteelBlue4682B4",
			"TanD2B48C",
			"Teal008080",
			"ThistleD8BFD8",
			"TomatoFF6347",
			"Turquoise40E0D0",
			"VioletEE82EE",
			"WheatF5DEB3",
			"WhiteFFFFFF",
			"WhiteSmokeF5F5F5",
			"YellowFFFF00",
			"YellowGreen9ACD32"
	};

	/**
	 * A transparent black (ARGB 0), built through the alpha constructor so no range check applies.
	 * createGColor returns it for null or empty input.
	 */
	public static final GColor NONE = new GColor(0x000000, true);
	/**
	 * Only the private no-argument constructor sets the inherited flag. Equality and hashing
	 * ignore its argb of -1.
	 */
	public static final GColor INHERIT = new GColor();

	private static final String[] THEME_KEYS = {
		"Accent",
		"WigetBase",
		"WidgetBackground",
		"NormalBackground",
		"NormalText",
		"HoveredBackground",
		"HoveredText",
		"SelectedBackground",
		"SelectedText",
	};

	/**
	 * The name-to-RGB map uses lowercased names and keeps table order. The reverse map holds one
	 * name per RGB value. Both hold 24-bit RGB without alpha.
	 */
	private static final LinkedHashMap<String, Integer> RGB_BY_NAME;
	public static final HashMap<Integer, String> namesForColors;
	private static final String[] COLOR_NAMES;
	static {
		RGB_BY_NAME = new LinkedHashMap<>();
		namesForColors = new HashMap<>();
		COLOR_NAMES = new String[CSS3_COLORS.length];
		int i = 0;
		// each entry is the color name followed by 6 hex digits of RGB
		for (String name : CSS3_COLORS) {
			// The last six characters are the hex value, e.g. "Black000000" has length 11, so n is
			// 5, giving key "Black" and value 0.
			int n = name.length() - 6;
			int value = Integer.parseInt(name.substring(n), 16);
			String key = name.substring(0, n);
			String cssname = COLOR_NAMES[i++] = key.toLowerCase();
			RGB_BY_NAME.put(cssname, value);
			// putIfAbsent keeps the first name for a duplicate value, so 0x00FFFF maps to "aqua"
			// and 0xFF00FF to "fuchsia".
			namesForColors.putIfAbsent(value, cssname);
		}
	}

	/**
	 * Returns a copy so callers cannot change the shared array.
	 */
	public static String[] getColorNames() {
		return COLOR_NAMES.clone();
	}

	/**
	 * Returns -1 for an unknown name, which no table value can equal because all lie in
	 * 0..0xFFFFFF. The lookup ignores case.
	 */
	public static int getRGBColorFromCSS3Name(String name) {
		Integer rgb = RGB_BY_NAME.get(name.toLowerCase());
		return rgb != null ? rgb : -1;
	}

	/**
	 * Unlike parseGColor, any other text is read as a raw number by the private String
	 * constructor. That can throw NumberFormatException or IllegalArgumentException instead of
	 * ParseException, and "inherit" must be lowercase here.
	 */
	public static GColor createGColor(String color) {
		if (color == null || color.isEmpty()) {
			return GColor.NONE;
		}
		if (color.equals("inherit")) {
			return GColor.INHERIT;
		}
		return new GColor(color);
	}

	/**
	 * Trims and lowercases first, then tries #hex, rgb(), rgba() and finally a CSS name. Anything
	 * else throws ParseException.
	 */
	public static GColor parseGColor(String argb) throws ParseException {
		String value = argb.trim().toLowerCase();
		if (value.isEmpty()) {
			throw new ParseException("Empty color string", 0);
		}
		if (value.equals("inherit")) {
			return GColor.INHERIT;
		}

		if (value.charAt(0) == '#') {
			int len = value.length();
			if (len != 4 && len != 7) {
				throw new ParseException("Hexadecimal value for color must be 3 or 6 hex digits", 1);
			}
			value = value.substring(1);
			// Three-digit shorthand doubles each digit, e.g. "#f0a" becomes "ff00aa". The result
			// is always six digits, so it fits the opaque RGB constructor.
			if (len == 4) {
				value = value.charAt(0) + "" + value.charAt(0) +
						value.charAt(1) + "" + value.charAt(1)+
						value.charAt(2) + "" + value.charAt(2);
			}
			// NumberFormatException must be caught before IllegalArgumentException because it is a
			// subclass. A sign such as "#-12345" parses to a negative number and fails the
			// constructor's range check.
			try {
				long color = Long.parseLong(value, 16);
				return new GColor((int)color);
			} catch(NumberFormatException e) {
				throw new ParseException("Invalid hexadecimal value", 1);
			} catch(IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), 1);
			}
		}
		if (value.startsWith("rgb(")) {
			if (!value.endsWith(")")) {
				throw new ParseException("Missing end parenthesis", 4);
			}
			// StringTokenizer treats a run of commas as one separator, so an empty field such as
			// "rgb(1,,2,3)" still counts as three tokens.
			StringTokenizer tokenizer = new StringTokenizer(value.substring(4, value.length()-1), ",");
			int length = tokenizer.countTokens();
			if (length != 3) {
				throw new ParseException("rgb(r,g,b) takes 3 parameters but " + length + " are specified", 5);
			}
			String component = null;
			String parm = null;
			try {
				component = "Red";
				parm = tokenizer.nextToken().trim();
				int r = Integer.parseInt(parm);
				// This ParseException is not caught by the handlers below (they catch only
				// IllegalArgumentException types), so it reaches the caller with offset 0.
				if (r < 0 || r > 255) {
					throw new ParseException("Invalid Red component value: " + r + ", must be 0-255", 0);
				}

				component = "Green";
				parm = tokenizer.nextToken().trim();
				int g = Integer.parseInt(parm);
				if (g < 0 || g > 255) {
					throw new ParseException("Invalid Green component value: " + g + ", must be 0-255", 0);
				}

				component = "Blue";
				parm = tokenizer.nextToken().trim();
				int b = Integer.parseInt(parm);
				if (b < 0 || b > 255) {
					throw new ParseException("Invalid Blue component value: " + b + ", must be 0-255", 0);
				}
				return new GColor(r, g, b);
			} catch(NumberFormatException e) {
				throw new ParseException("Invalid " + component + ": " + parm, 1);
			} catch(IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), 1);
			}
		}
		if (value.startsWith("rgba(")) {
			if (!value.endsWith(")")) {
				throw new ParseException("Missing end parenthesis", 5);
			}
			StringTokenizer tokenizer = new StringTokenizer(value.substring(5, value.length()-1), ",");
			int length = tokenizer.countTokens();
			if (length != 4) {
				throw new ParseException("rgba(r,g,b,a) takes 4 parameters but " + length + " are specified", 6);
			}
			String component = null;
			String parm = null;
			try {
				component = "Red";
				parm = tokenizer.nextToken().trim();
				int r = Integer.parseInt(parm);
				if (r < 0 || r > 255) {
					throw new ParseException("Invalid color \"" + value + "\": Red component value: " + r + ", must be 0-255", 0);
				}

				component = "Green";
				parm = tokenizer.nextToken().trim();
				int g = Integer.parseInt(parm);
				if (g < 0 || g > 255) {
					throw new ParseException("Invalid color \"" + value + "\": Green component value: " + g + ", must be 0-255", 0);
				}

				component = "Blue";
				parm = tokenizer.nextToken().trim();
				int b = Integer.parseInt(parm);
				if (b < 0 || b > 255) {
					throw new ParseException("Invalid color \"" + value + "\": Blue component value: " + b + ", must be 0-255", 0);
				}

				component = "Alpha";
				parm = tokenizer.nextToken().trim();
				double a = Double.parseDouble(parm);
				if (a < 0 || a > 1) {
					throw new ParseException("Invalid color \"" + value + "\": Alpha component value: " + a + ", must be decimal value 0.0 to 1.0", 0);
				}

				// Alpha is scaled and rounded to 0..255, e.g. 0.5 gives 127.5, which rounds to
				// 128.
				return new GColor(r, g, b, (int)Math.round(a * 255.0));
			} catch(NumberFormatException e) {
				throw new ParseException("Invalid color \"" + value + "\": " + component + " component: " + parm, 1);
			} catch(IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), 1);
			}
		}
		// The name field is set so that getName returns the spelling that was parsed, in
		// lowercase, rather than the reverse-map entry.
		Integer rgb = RGB_BY_NAME.get(value.toLowerCase());
		if (rgb != null) {
			GColor color = new GColor(rgb);
			color.name = value;
			return color;
		}
		throw new ParseException("Unknown color format string: \"" + value + "\"", 0);
	}

	/**
	 * Mirrors appendColor: a true flag means inherit with no value following; otherwise the packed
	 * value is read.
	 */
	public static GColor from(ReadTransaction readTransaction) {
		return readTransaction.readBoolean() ? INHERIT : new GColor(readTransaction);
	}
	/**
	 * True only for INHERIT. Every colour check tests it first because argb then carries no
	 * colour.
	 */
	private boolean inherited;
	/**
	 * Packed as alpha in bits 24-31, then red, green and blue, so opaque colours are negative
	 * ints.
	 */
	private final int argb;
	private String name;
	/**
	 * Alpha is forced to 0xFF, so the result is always opaque.
	 */
	public GColor(int r, int g, int b) {
		if ((r < 0 || r > 255) || (g < 0 || g > 255) || (b < 0 || b > 255)) {
			throw new IllegalArgumentException("r,g,b values 0-255");
		}
		this.argb = 0xFF000000 | (r << 16) | (g << 8) | b;
	}
	public GColor(int r, int g, int b, int a) {
		if ((r < 0 || r > 255) || (g < 0 || g > 255) || (b < 0 || b > 255) || (a < 0 || a > 255)) {
			throw new IllegalArgumentException("a,r,g,b values 0-255");
		}
		// An alpha of 128 or more sets the sign bit, which is expected for the packed form.
		this.argb = (a << 24) | (r << 16) | (g << 8) | b;
	}
	public GColor(int r, int g, int b, double a) {
		if ((r < 0 || r > 255) || (g < 0 || g > 255) || (b < 0 || b > 255)) {
			throw new IllegalArgumentException("r,g,b values 0-255");
		}
		if (a < 0 || a > 1) {
			throw new IllegalArgumentException("a range is 0.0-1.0");
		}
		// Uses the same 0..1 to 0..255 rounding as rgba parsing, so 1.0 gives 255.
		this.argb = ((int)Math.round(a * 255.0) << 24) | (r << 16) | (g << 8) | b;
	}
	/**
	 * Accepts 24-bit RGB only and makes it opaque.
	 */
	public GColor(int rgb) {
		if (rgb < 0 || rgb > 0xFFFFFF) {
			throw new IllegalArgumentException("Invalid RGB (0-0xFFFFFF): "+ rgb);
		}
		this.argb = 0xFF000000 | rgb;
	}
	/**
	 * With alpha true the int is stored as given with no check. With alpha false it behaves like
	 * the RGB constructor.
	 */
	public GColor(int argb, boolean alpha) {
		if (!alpha && (argb < 0 || argb > 0xFFFFFF)) {
			throw new IllegalArgumentException("Invalid RGB (0-0xFFFFFF): "+ argb);
		}
		this.argb = (!alpha) ? 0xFF000000 | argb : argb;
	}

	private GColor() {
		inherited = true;
		this.argb = -1;
	}

	/**
	 * Accepts decimal or lowercase-"0x" hex up to 0xFFFFFFFF. The cast keeps the bit pattern, e.g.
	 * "0xFF00FF00" becomes a negative int with alpha 0xFF.
	 */
	private GColor(String value) throws IllegalArgumentException, NumberFormatException {
		long color;
		if (value.startsWith("0x")) {
			color = Long.parseLong(value.substring(2), 16);
		} else {
			color = Long.parseLong(value);
		}
		if (color < 0 || color > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("Illegal ARGB value: "+ value);
		}
		this.argb = (int)color;
	}

	private GColor(ReadTransaction readTransaction) {
		this.argb = readTransaction.readLong();
	}

	/**
	 * Opaque colours are looked up by their low 24 bits. Other values are looked up with their
	 * alpha included. The result, including null, is cached in name after the first call.
	 */
	public String getName() {
		if (name == null) {
			name = namesForColors.get(isOpaque() ? argb & 0xFFFFFF : argb);
		}
		return name;
	}

	public boolean isThemeColor() {
		return name != null && argb == (byte)0x85;
	}

	/**
	 * Writes a flag and, only for a real colour, the packed value. The order must match from().
	 */
	public void appendColor(SendTransaction sendTransaction) {
		if (inherited) {
			sendTransaction.appendBoolean(true);
		} else {
			sendTransaction.appendBoolean(false);
			sendTransaction.appendLong(argb);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return (obj == this) || ((obj instanceof GColor) && equals((GColor)obj));
	}

	/**
	 * Any two inherited colours are equal whatever their argb. The cached name is not compared, so
	 * a parsed "red" equals new GColor(0xFF0000).
	 */
	public boolean equals(GColor obj) {
		if (obj == null) return false;
		if (inherited) {
			return obj.inherited;
		}
		return !obj.inherited && obj.argb == this.argb;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: all inherited instances share one constant, and the rest hash to
		// argb.
		return inherited ? -2023406815 : argb;
	}

	public boolean isInherited() {
		return inherited;
	}

	/**
	 * Inherited counts as neither transparent nor opaque.
	 */
	public boolean isTransparent() {
		return !inherited && (argb & 0xFF000000) == 0;
	}

	public boolean isOpaque() {
		return !inherited && (argb & 0xFF000000) == 0xFF000000;
	}

	public int getColor() {
		return argb;
	}

	public String getString() {
		return paramString();
	}

	protected String paramString() {
		if (inherited) {
			return "inherit";
		}
		// The mask stops sign extension, so opaque red prints as "0xffff0000" rather than with
		// sixteen hex digits.
		return "0x"+ Long.toHexString((long)argb & 0xFFFFFFFFL);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + paramString() + "]";
	}

	public String getCSSValue() {
		if (inherited) {
			return "inherit";
		}
		// Non-opaque colours become rgba() with alpha rounded to three decimals, e.g. alpha byte
		// 128 gives 1000*128/255 = 501.96, which rounds to 502, printed as 0.502.
		if ((argb & 0xFF000000) != 0xFF000000) {
			return String.format(Locale.ENGLISH, "rgba(%d,%d,%d,%s)", ((this.argb>>16)&0xFF), ((this.argb>>8)&0xFF), (this.argb&0xFF), (Math.round(1000f * ((this.argb >> 24) & 0xFF) / 255f)) / 1000f);
		}
		// short form when each component has identical hex digits
		if (((argb>>4)&0xF0F0F) != (argb&0xF0F0F)) {
			// For 0xFF123456 the high nibbles 0x010305 differ from the low nibbles 0x020406, so
			// the full six digits are printed. For 0xFFAABBCC both are 0x0A0B0C, giving "#ABC".
			return String.format(Locale.ENGLISH, "#%06X", (0xFFFFFF & argb));
		}
		return String.format(Locale.ENGLISH, "#%X%X%X", ((argb>>16)&0xF), ((argb>>8)&0xF), (argb&0xF));
	}
}
