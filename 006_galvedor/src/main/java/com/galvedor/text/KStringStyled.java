/*
 * KString variant that gathers style ranges while the superclass parses the input, clamping each
 * range to the plain text length. It keeps the first parse error recorded during parsing, which
 * its constructor then throws.
 */
package com.galvedor.text;

import java.util.ArrayList;

public class KStringStyled extends KString {
	private ArrayList<KStringStyleRange> ranges;
	private KStringParseException parseError;
	private int textLength;

	public KStringStyled(KString.Type type, String input, boolean allowTags, ArrayList<KStringStyleRange> styleRanges) throws KStringException {
		super(type, input, allowTags, false, styleRanges);
		// Fields without initializers keep values assigned while the super constructor runs, so an
		// error recorded during parsing is still here.
		if (parseError != null) { throw parseError; }
	}

	@Override
	void setRanges(ArrayList<KStringStyleRange> styleRanges, String plainString) {
		ranges = styleRanges;
		textLength = plainString.length();
	}

	@Override
	void applyStyle2(int start, int length) {
		addStyleRange(2, start, length);

	}

	@Override
	void applyStyle4(int start, int length) {
		addStyleRange(4, start, length);
	}

	@Override
	void applyStyle5(int start, int length) {
		addStyleRange(5, start, length);
	}

	@Override
	void applyStyle6(int start, int length) {
		addStyleRange(6, start, length);
	}

	@Override
	void applyStyle0(int start, int length) {
		addStyleRange(0, start, length);
	}

	@Override
	void applyStyle1(int start, int length) {
		addStyleRange(1, start, length);
	}

	/**
	 * With textLength 10, pos 12 len 3 becomes pos 9 len 1, and pos 8 len 5 becomes len 2; with
	 * empty text and a non-negative pos, len drops to 0 or below and no range is added.
	 */
	private void addStyleRange(int style, int pos, int len) {
		// clamp the range to the length of the text
		if (pos >= textLength && textLength > 0) {
			pos = textLength - 1;
		}
		if (pos + len > textLength) {
			len = textLength - pos;
		}
		if (len > 0) {
			ranges.add(new KStringStyleRange(style, pos, len));
		}
	}

	@Override
	void recordParseError(String message, String input, int position) {
		// Only the first error is kept; later reports are ignored.
		if (parseError == null) {
			parseError = new KStringParseException(message, input, position);
		}
	}
}
