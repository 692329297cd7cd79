package com.galvedor.prop.font;

/**
 * Font file formats. The ordinal is the "format" value of a {@link FontFile}; 0 is undefined.
 */
public enum FontFormat
{
	/**
	 * Must stay first: ordinal 0 is the undefined format and has no CSS name.
	 */
	UNDEFINED(null),
	/**
	 * The ordinal is the stored format value, so new formats go at the end.
	 */
	TrueType("truetype"),
	OpenType("opentype"),
	EmbeddedOpenType("embedded-opentype"),
	WOFF("woff"),
	WOFF2("woff2"),
	;

	/** All formats, indexed by ordinal. */
	public static final FontFormat[] FORMATS = values();

	/** The CSS format() name of the format. */
	public final String type;

	FontFormat(String type)
	{
		this.type = type;
	}
}
