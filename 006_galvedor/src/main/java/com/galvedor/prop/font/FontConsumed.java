package com.galvedor.prop.font;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.HashSet;
import java.util.Set;

/**
 * Font consumed by property.
 */
public class FontConsumed
{
	public final String family;
	private final int styleIndex;
	private final int weightIndex;
	private int cachedHash;

	/**
	 * Searches all consumed fonts in the subordinate property tree.
	 * @param root the property tree.
	 */
	public static Set<FontConsumed> getConsumedFonts(PropCnr root)
	{
		HashSet<FontConsumed> consumedFonts = new HashSet<>();
		collectConsumedFonts(root, consumedFonts);
		return consumedFonts;
	}

	/**
	 * Collects all consumed fonts in the subordinate property tree.
	 * @param root the property tree.
	 * @param consumedFonts the collection of consumed fonts found.
	 */
	public static void collectConsumedFonts(PropCnr root, Set<FontConsumed> consumedFonts)
	{
		// Only PropCnr children are descended into. Other properties are never asked for fonts.
		if (root instanceof IFontConsumer)
			((IFontConsumer) root).collectConsumedFonts(consumedFonts);
		for (GProp property : root.getProps())
			if (property instanceof PropCnr)
				collectConsumedFonts((PropCnr) property, consumedFonts);
	}

	public FontConsumed(String family, String style, String weight)
	{
		if (family == null)
			throw new NullPointerException("family is null");
		this.family = family;
		// A style index of -1 means no style was given, and getStyle returns null. -2 means a
		// style was given but is not in STYLES, and getStyle returns "". Every unknown style
		// collapses to -2, so two different unknown styles compare equal.
		int tmpStyleIndex = -1;
		if (style != null)
		{
			tmpStyleIndex = -2;
			for (int i = FontFiles.STYLES.length; --i >= 0;)
				if (style.equals(FontFiles.STYLES[i]))
				{
					tmpStyleIndex = i;
					break;
				}
		}
		styleIndex = tmpStyleIndex;
		int tmpWeightIndex = -1;
		// The keywords map to index constants, so getWeight returns the numeric string. For
		// example, "normal" gives index 3, which is "400".
		if (weight == null)
			;
		else if (weight.equals("bold"))
			tmpWeightIndex = FontFiles.WEIGHT_BOLD;
		else if (weight.equals("normal"))
			tmpWeightIndex = FontFiles.WEIGHT_DEFAULT;
		else
		{
			tmpWeightIndex = -2;
			for (int i = FontFiles.WEIGHTS.length; --i >= 0;)
				if (weight.equals(FontFiles.WEIGHTS[i]))
				{
					tmpWeightIndex = i;
					break;
				}
		}
		weightIndex = tmpWeightIndex;
	}

	/**
	 * The specified font style or <code>null</code> if the style is not specified.
	 */
	public String getStyle()
	{
		return styleIndex == -1 ? null : (styleIndex == -2 ? "" : FontFiles.STYLES[styleIndex]);
	}

	/**
	 * The specified font weight or <code>null</code> if the weight is not specified.
	 */
	public String getWeight()
	{
		return weightIndex == -1 ? null : (weightIndex == -2 ? "" : FontFiles.WEIGHTS[weightIndex]);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof FontConsumed)
		{
			FontConsumed fontConsumed = (FontConsumed) obj;
			return fontConsumed.styleIndex == styleIndex && fontConsumed.weightIndex == weightIndex && fontConsumed.family.equals(family);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// A cached value of 0 means not computed yet, so a string whose hash is 0 is rehashed on
		// every call. The cache stays valid because the hashed fields are final.
		return cachedHash != 0 ? cachedHash : (cachedHash = (family + '\t' + styleIndex + '\t' + weightIndex).hashCode());
	}
}
