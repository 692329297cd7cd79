package com.galvedor.prop.font;

import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.IClientCachePreload;
import com.galvedor.prop.IClientCacheResource;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;

import java.util.HashSet;

/**
 * Font files for family.
 */
public class FontFiles extends PropCnr implements IClientCachePreload, IClientCacheResource
{
	/** The font family neme undefined (custom font). */
	public static final String UNDEFINED = "undefined";
	/** The font local names. */
	public static final String LOCAL = "local";
	/** Additional font-face units. */
	public static final String ADDITIONAL = "add";
	/** The @font-face CSS entry. */
	public static final String FONT_FACE_CSS = "$fontFace";
	/** The font styles. */
	public static final String[] STYLES = new String[] { "normal", "italic", "oblique" };
	public static final int STYLE_DEFAULT = 0;
	/** The font weights. */
	public static final String[] WEIGHTS = new String[] { "100", "200", "300", "400", "500", "600", "700", "800", "900", "950" };
	/** The font weight descriptions. */
	public static final String[] WEIGHTS_DESCR = new String[] { "100 - Thin (Hairline)", "200 - Extralight (Ultralight)", "300 - Light", "400 - Normal",
			"500 - Medium", "600 - Semibold (Demibold)", "700 - Bold", "800 - Extrabold (Ultrabold)", "900 - Black (Heavy)", "950 - Extrablack (Ultrablack)" };
	/** The default font weight. */
	public static final int WEIGHT_DEFAULT = WEIGHTS.length / 3;
	/** The bold font weight. */
	public static final int WEIGHT_BOLD = WEIGHT_DEFAULT;
	/** The standard fonts. */
	public static final String[] STANDARD_FONTS = new String[] { "Courier", "Courier New", "monospace", "serif", "times", "times-roman", "Times New Roman", "roman", "sans", "sans-serif", "Arial", "Helvetica", "HelveticaNeue", "-apple-system", "Open Sans", "FontAwesome" };

	/**
	 * The standard font families used in the CSS font-family specifier.
	 */
	private static final HashSet<String> standardFamilies = new HashSet<>(STANDARD_FONTS.length);

	static
	{
		for (String font : STANDARD_FONTS)
		{
			String s = font.toLowerCase();
			standardFamilies.add(s);
			// Names containing a space are also stored in double and single quotes, as CSS
			// font-family accepts quoted names. For example, "courier new" also becomes "\"courier
			// new\"" and "'courier new'".
			if (s.indexOf(' ') > 0)
			{
				standardFamilies.add("\"" + s + "\"");
				standardFamilies.add("'" + s + "'");
			}
		}
	}

	/**
	 * Standard font-family CSS used on client side.
	 * @param familyName the font family name in specified case.
	 * @return true if this font family is a standard one or false if not.
	 */
	public static boolean isStandardFontFamily(String familyName)
	{
		// The lookup is case-insensitive because the set holds lowercase entries. A null name
		// throws.
		return standardFamilies.contains(familyName.toLowerCase());
	}

	private FontFile[] fontFileCache;
	private FontFile[] formatFileCache;

	public FontFiles()
	{
	}

	public FontFiles(Atom atom)
	{
		super(atom);
	}

	@Override
	protected boolean isPropPrivateAtCreation()
	{
		return true;
	}

	@Override
	public boolean usesPropIndex()
	{
		return true;
	}

	@Override
	public void onEventSelf(GEvent e)
	{
		if (e.isClearCacheEvent())
		{
			// Both caches are derived from the children, so a clear-cache event forces them to be
			// rebuilt.
			fontFileCache = null;
			formatFileCache = null;
		}
		super.onEventSelf(e);
	}

	@Override
	public FontFiles clone()
	{
		final FontFiles fs;
		try
		{
			fs = (FontFiles) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
		// Without this reset, the clone would share the original's arrays, which hold the
		// original's FontFile children.
		fs.fontFileCache = null;
		fs.formatFileCache = null;
		return fs;
	}

	/**
	 * Returns the subordinate FontFile objects.
	 */
	public FontFile[] getFontFiles()
	{
		FontFile[] ret;
		if ((ret = fontFileCache) == null)
		{
			fontFileCache = ret = getProps(FontFile.class);
		}
		return ret;
	}

	/**
	 * Returns the subordinate FontFile for the given user agent.
	 * @return the subordinate FontFile or <code>null</code> if not found.
	 */
	public FontFile getFontFile(EnvProps envProps)
	{
		BrowserFontFormat f;
		try
		{
			f = BrowserFontFormat.fromParsedUserAgent(envProps.getParsedUserAgent());
		}
		catch (Exception e)
		{
			System.err.println("Failed getting parsed user agent: " + e.getMessage());
			f = BrowserFontFormat.OTHER;
		}
		return getFontFile(f);
	}

	/**
	 * Returns the subordinate FontFile for the given browser.
	 * @return the subordinate FontFile or <code>null</code> if not found.
	 */
	public FontFile getFontFile(BrowserFontFormat f)
	{
		FontFile[] fa;
		if ((fa = formatFileCache) == null)
		{
			// The array is indexed by FontFormat ordinal. If two files share a format, the later
			// one replaces the earlier.
			fa = new FontFile[FontFormat.FORMATS.length];
			for (FontFile txp : getFontFiles())
				fa[txp.getFormat().ordinal()] = txp;
			formatFileCache = fa;
		}
		// The first preferred format that has a file wins. For example, Chrome 36+ with WOFF and
		// TrueType files gets WOFF.
		for (FontFormat ff : f.formats)
		{
			FontFile txp = fa[ff.ordinal()];
			if (txp != null)
				return txp;
		}
		return null;
	}

	public int getCacheOperation()
	{
		// The default is 1. In this class, 0 means not cached on the client, any positive value
		// means cached, and 2 also means preloaded.
		return getInt(Atom.CACHE, 1);
	}

	@Override
	public boolean isCachedOnClient()
	{
		return getCacheOperation() > 0;
	}

	@Override
	public boolean isCachePreloaded()
	{
		return getCacheOperation() == 2;
	}

	@Override
	public PreloadClientCacheResource[] getPreloadClientCacheResources(IClientSessionGyro clientSessionGyro)
	{
		if (isCachePreloaded())
		{
			FontFile txp = getFontFile(clientSessionGyro.getEnvironment());
			if (txp != null)
				return txp.getPreloadClientCacheResources();
		}
		return PreloadClientCacheResource.EMPTY;
	}

	/**
	 * Returns the font family name or {@link #UNDEFINED} if not set.
	 */
	public String getFontFamily()
	{
		String s = getString(Atom.NAME);
		// An empty name is treated the same as an unset one.
		return s == null || s.isEmpty() ? UNDEFINED : s;
	}

	/**
	 * Returns the font identification.
	 */
	public String getFontIdentification()
	{
		return new StringBuilder(getFontFamily()).append(':').append(getFontStyleIndex()).append(':').append(getFontWeightIndex()).toString();
	}

	/**
	 * Returns the subordinate font local names.
	 */
	public String getLocalNames()
	{
		return getString(LOCAL);
	}

	/**
	 * Returns the base @font-face declaration (font-style; font-weight; unicode-range; additional).
	 */
	public String getFontFaceBaseDeclaration()
	{
		StringBuilder paste = new StringBuilder().append("font-style").append(':').append(getFontStyle()).append(';').append("font-weight").append(':')
				.append(getFontWeight()).append(';');
		String s = getString(Atom.RANGE);
		// The full range U+0-10FFFF is the CSS default, so it is left out.
		if (s != null && !s.isEmpty() && !s.equalsIgnoreCase("U+0-10FFFF"))
			paste.append("unicode-range").append(':').append(s).append(';');
		s = getString(ADDITIONAL);
		if (s != null && !s.isEmpty())
		{
			// The value is trimmed and ended with ';' so later declarations append cleanly.
			s = s.trim();
			paste.append(s);
			if (!s.endsWith(";"))
				paste.append(';');
		}
		return paste.toString();
	}

	/**
	 * Returns the defined font style. Mapped from {@link #getFontStyleIndex()} to {@link #STYLES} array .
	 * @return the font style CSS definition.
	 */
	public String getFontStyle()
	{
		return STYLES[getFontStyleIndex()];
	}

	/**
	 * Returns the defined font style index.
	 * @return the font style index in range 0-{@link #STYLES} length.
	 * @see #getFontStyle()
	 */
	public int getFontStyleIndex()
	{
		int index = getInt(Atom.STYLE, STYLE_DEFAULT);
		// An out-of-range stored index falls back to the default so the STYLES lookup cannot fail.
		// getFontWeightIndex does the same for WEIGHTS.
		return index >= 0 && index < STYLES.length ? index : STYLE_DEFAULT;
	}

	/**
	 *  Returns the defined font weight. Mapped from {@link #getFontWeightIndex()} to {@link #WEIGHTS} array .
	 */
	public String getFontWeight()
	{
		return WEIGHTS[getFontWeightIndex()];
	}

	/**
	 * Returns the defined font weight description.
	 */
	public String getDescriptiveFontWeight()
	{
		return WEIGHTS_DESCR[getFontWeightIndex()];
	}

	/**
	 * Returns the defined font weight index.
	 * @see #getFontWeight()
	 */
	public int getFontWeightIndex()
	{
		int index = getInt(Atom.WEIGHT, WEIGHT_DEFAULT);
		return index >= 0 && index < WEIGHTS.length ? index : WEIGHT_DEFAULT;
	}

	/**
	 * Writes base font data to SendTransaction and returns true if the cache operation is not zero.
	 * @param tx the SendTransaction to write to.
	 */
	boolean appendCacheData(SendTransaction tx)
	{
		int cacheOperated = getCacheOperation();
		// The header layout is: priority byte 0, cache operation byte, family, local names (""
		// when unset), and base declaration. FontFile.appendFontData writes the file fields after
		// it.
		tx.appendByte(0); // declaration priority
		tx.appendByte(cacheOperated);
		tx.appendString(getFontFamily());
		String localNames = getString(LOCAL);
		tx.appendString(localNames != null ? localNames : ""); // 0
		tx.appendString(getFontFaceBaseDeclaration().toString()); // 1
		return cacheOperated != 0;
	}
}
