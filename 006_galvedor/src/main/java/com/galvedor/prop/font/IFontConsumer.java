package com.galvedor.prop.font;

import java.util.Set;

/**
 * A property that uses fonts.
 */
public interface IFontConsumer
{
	/**
	 * Adds the fonts used by this property.
	 * @param consumedFonts the set receiving the fonts
	 */
	void collectConsumedFonts(Set<FontConsumed> consumedFonts);
}
