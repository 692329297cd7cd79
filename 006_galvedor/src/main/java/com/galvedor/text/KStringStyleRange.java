package com.galvedor.text;

/** A style applied to a range of the plain text of a styled KString. */
public final class KStringStyleRange {
	/** 0 bold, 1 italic, 2 underline, 4 strike-through, 5 superscript, 6 subscript. */
	public final int style;
	/**
	 * Start and length count characters in the KString's plain text.
	 */
	public final int start;
	public final int length;

	public KStringStyleRange(int style, int start, int length) {
		this.style = style;
		this.start = start;
		this.length = length;
	}

	@Override
	public String toString() {
		return "KStringStyleRange[style=" + style + ",start=" + start + ",length=" + length + ']';
	}
}
